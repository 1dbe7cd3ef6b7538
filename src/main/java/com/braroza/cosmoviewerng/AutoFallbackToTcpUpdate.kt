package com.braroza.cosmoviewerng

internal object AutoFallbackToTcpUpdate : (UiState) -> UiState {
    /**
     * Changes status text only; the video fields stay as they are.
     */
    override fun invoke(it: UiState): UiState = it.copy(lastStatusText = "No UDP video, trying TCP video")
}
