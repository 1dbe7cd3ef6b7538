package com.braroza.cosmoviewerng

internal object SearchingLocalNetworksUpdate : (UiState) -> UiState {
    /**
     * Unlike SearchingUpdate, this leaves isSearching unchanged while clearing errorMessage.
     */
    override fun invoke(it: UiState): UiState = it.copy(lastStatusText = "Searching local networks", errorMessage = null)
}
