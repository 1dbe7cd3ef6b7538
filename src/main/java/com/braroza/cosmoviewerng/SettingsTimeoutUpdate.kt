package com.braroza.cosmoviewerng

internal object SettingsTimeoutUpdate : (UiState) -> UiState {
    /**
     * Reports through errorMessage only. lastStatusText and the connection are not touched.
     */
    override fun invoke(it: UiState): UiState = it.copy(errorMessage = "Device settings request timed out.")
}
