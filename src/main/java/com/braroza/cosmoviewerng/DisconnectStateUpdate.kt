package com.braroza.cosmoviewerng

/**
 * Clears connection-tied fields only. Video figures and errorMessage keep their current values.
 */
internal object DisconnectStateUpdate : (UiState) -> UiState {
    override fun invoke(it: UiState): UiState = it.copy(
        connectedDevice = null,
        lastStatusText = "Disconnected",
        deviceCameraConnected = null,
        deviceLicenseValid = null,
        deviceBoardSupported = null,
        streamDiagnosticsText = ""
    )
}
