package com.braroza.cosmoviewerng

internal object SearchingLocalNetworksUpdate : (UiState) -> UiState {
    /**
     * Unlike SearchingUpdate, this leaves isScanning unchanged while clearing errorText.
     */
    override fun invoke(it: UiState): UiState = it.copy(statusText = "Searching local networks", errorText = null)
}
