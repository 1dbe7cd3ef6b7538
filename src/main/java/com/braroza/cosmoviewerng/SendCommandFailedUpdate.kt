package com.braroza.cosmoviewerng

internal object SendCommandFailedUpdate : (UiState) -> UiState {
    /**
     * Sets errorMessage only. Connection state and lastStatusText are not changed.
     */
    override fun invoke(it: UiState): UiState = it.copy(errorMessage = "Failed to send command to device.")
}
