package com.braroza.cosmoviewerng

internal object SearchingDirectHostUpdate : (UiState) -> UiState {
    /**
     * Clears any earlier error. isScanning is left as it was.
     */
    override fun invoke(it: UiState): UiState = it.copy(statusText = "Searching direct host", errorText = null)
}
