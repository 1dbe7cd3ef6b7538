package com.braroza.cosmoviewerng

internal object AutoFallbackToTcpUpdate : (UiState) -> UiState {
    /**
     * Changes status text only. udpVideo and videoUrl stay as they are.
     */
    override fun invoke(it: UiState): UiState = it.copy(statusText = "No UDP video, trying TCP video")
}
