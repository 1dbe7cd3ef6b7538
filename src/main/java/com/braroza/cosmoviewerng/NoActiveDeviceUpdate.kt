package com.braroza.cosmoviewerng

internal object NoActiveDeviceUpdate : (UiState) -> UiState {
    /**
     * Only errorText changes. Selection and connection fields stay as they are.
     */
    override fun invoke(it: UiState): UiState = it.copy(errorText = "No active device for command.")
}
