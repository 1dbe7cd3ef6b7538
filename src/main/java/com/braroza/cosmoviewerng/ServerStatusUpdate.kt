package com.braroza.cosmoviewerng

internal class ServerStatusUpdate(
    private val cameraConnected: Boolean,
    private val licenseFlags: Int
) : (UiState) -> UiState {
    /**
     * Bit 0 is the licence and bit 1 the board. For example, flags 3 gives both true and 2 gives
     * the board only.
     */
    override fun invoke(it: UiState): UiState = it.copy(
        deviceCameraConnected = cameraConnected,
        deviceLicenseValid = (licenseFlags and 0x1) == 0x1,
        deviceBoardSupported = (licenseFlags shr 1 and 0x1) == 0x1
    )
}
