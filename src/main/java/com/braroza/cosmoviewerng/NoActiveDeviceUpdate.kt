package com.braroza.cosmoviewerng

internal object NoActiveDeviceUpdate : (UiState) -> UiState {
    /**
     * Only errorMessage changes. Selection and connection fields stay as they are.
     */
    override fun invoke(it: UiState): UiState = it.copy(errorMessage = "No active device for command.")
}
