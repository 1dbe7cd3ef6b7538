package com.braroza.cosmoviewerng

/**
 * Clears connection-tied fields only. Counters and errorText keep their current values.
 */
internal object DisconnectStateUpdate : (UiState) -> UiState {
    override fun invoke(it: UiState): UiState = it.copy(
        selectedDevice = null,
        statusText = "Disconnected",
        videoUrl = null,
        cameraConnected = null,
        licensedStreaming = null,
        licensedRecording = null,
        diagnosticsText = "",
        serverInfoText = "",
        logText = ""
    )
}
