package com.braroza.cosmoviewerng

internal object DiscoveryDisabledUpdate : (UiState) -> UiState {
    /**
     * Clears errorMessage as well. isSearching is not changed by this update.
     */
    override fun invoke(it: UiState): UiState = it.copy(lastStatusText = "Discovery disabled", errorMessage = null)
}
