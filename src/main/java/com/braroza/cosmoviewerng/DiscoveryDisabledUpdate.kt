package com.braroza.cosmoviewerng

internal object DiscoveryDisabledUpdate : (UiState) -> UiState {
    /**
     * Clears errorText as well. isScanning is not changed by this update.
     */
    override fun invoke(it: UiState): UiState = it.copy(statusText = "Discovery disabled", errorText = null)
}
