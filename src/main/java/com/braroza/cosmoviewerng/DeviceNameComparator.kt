package com.braroza.cosmoviewerng

/**
 * Sorts by name, or by host where the name is blank, ignoring case: "alpha2" precedes "Beta".
 */
class DeviceNameComparator : Comparator<DiscoveredDevice> {
    /**
     * A blank name falls back to host, and keys compare case-insensitively.
     */
    override fun compare(first: DiscoveredDevice, second: DiscoveredDevice): Int {
        val key1 = (first.name.ifBlank { first.host }).lowercase()
        val key2 = (second.name.ifBlank { second.host }).lowercase()
        return compareValues(key1, key2)
    }
}
