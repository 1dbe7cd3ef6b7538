package com.braroza.cosmoviewerng

internal object SearchingDirectHostUpdate : (UiState) -> UiState {
    /**
     * Clears any earlier error. isSearching is left as it was.
     */
    override fun invoke(it: UiState): UiState = it.copy(lastStatusText = "Searching direct host", errorMessage = null)
}
