package com.braroza.cosmoviewerng

internal class ExpiredDevicesRemoval(
    private val threshold: Long
) : (UiState) -> UiState {
    /**
     * Keeps devices seen at or after threshold, so lastSeenMillis equal to threshold survives.
     */
    override fun invoke(it: UiState): UiState = it.copy(
        devices = it.devices.filter { device -> device.lastSeenMillis >= threshold }
    )
}
