/*
 * Produces the UiState for starting a connection: it records the device, clears the error, stops
 * searching, and resets rates and device flags.
 */
package com.braroza.cosmoviewerng

internal class ConnectStateUpdate(
    private val device: DiscoveredDevice,
    private val service: DeviceDiscoveryService
) : (UiState) -> UiState {
    /**
     * diagnosticsText() is read each time invoke runs, not when the update is built.
     */
    override fun invoke(it: UiState): UiState = it.copy(
        connectedDevice = device,
        lastStatusText = "Connecting to ${device.host}:${device.port}",
        errorMessage = null,
        bitrateBitsPerSecond = 0.0,
        frameRate = 0.0,
        isSearching = false,
        deviceCameraConnected = null,
        deviceLicenseValid = null,
        deviceBoardSupported = null,
        lastJsonText = null,
        streamDiagnosticsText = service.diagnosticsText()
    )
}
