package com.braroza.cosmoviewerng

internal object SendCommandFailedUpdate : (UiState) -> UiState {
    /**
     * Sets errorText only. Connection state and statusText are not changed.
     */
    override fun invoke(it: UiState): UiState = it.copy(errorText = "Failed to send command to device.")
}
