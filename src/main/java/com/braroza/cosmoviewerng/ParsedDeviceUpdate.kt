/*
 * Merges one parsed device into the device list, replacing any entry with the same id, then sorts
 * the list by name or host.
 */
package com.braroza.cosmoviewerng

internal class ParsedDeviceUpdate(
    private val device: DiscoveredDevice
) : (UiState) -> UiState {
    override fun invoke(current: UiState): UiState {
        val updated = current.devices
            .filterNot { it.id == device.id }
            .plus(device)
            .sortedWith(DeviceNameComparator())
        return current.copy(devices = updated)
    }
}
