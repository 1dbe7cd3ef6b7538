package com.braroza.cosmoviewerng

internal object SettingsTimeoutUpdate : (UiState) -> UiState {
    /**
     * Reports through errorText only. statusText and isConnecting are not touched.
     */
    override fun invoke(it: UiState): UiState = it.copy(errorText = "Device settings request timed out.")
}
