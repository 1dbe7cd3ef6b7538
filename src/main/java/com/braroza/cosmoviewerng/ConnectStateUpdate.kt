package com.braroza.cosmoviewerng

/**
 * Resets per-stream counters and video fields so figures from a previous device never carry over.
 * Null capability flags mean unknown.
 */
internal class ConnectStateUpdate(
    private val device: DiscoveredDevice,
    private val service: DeviceDiscoveryService
) : (UiState) -> UiState {
    override fun invoke(it: UiState): UiState = it.copy(
        selectedDevice = device,
        statusText = "Connecting to ${device.host}:${device.port}",
        warningText = null,
        packetCount = 0,
        retryCount = 0,
        bitrateMbps = 0.0,
        fps = 0.0,
        videoUrl = null,
        udpVideo = false,
        isConnecting = true,
        cameraConnected = null,
        licensedStreaming = null,
        licensedRecording = null,
        payloadText = null,
        diagnosticsText = service.diagnosticsText()
    )
}
