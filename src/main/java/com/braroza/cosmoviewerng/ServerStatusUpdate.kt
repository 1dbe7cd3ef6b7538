package com.braroza.cosmoviewerng

internal class ServerStatusUpdate(
    private val cameraConnected: Boolean,
    private val licenseFlags: Int
) : (UiState) -> UiState {
    /**
     * Bit 0 is streaming and bit 1 is recording. For example, flags 3 gives both true and 2 gives
     * recording only.
     */
    override fun invoke(it: UiState): UiState = it.copy(
        cameraConnected = cameraConnected,
        licensedStreaming = (licenseFlags and 0x1) == 0x1,
        licensedRecording = (licenseFlags shr 1 and 0x1) == 0x1
    )
}
