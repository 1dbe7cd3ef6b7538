package com.braroza.cosmoviewerng

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Elements must be DiscoveredDevice. Blank names sort by host, case-insensitively: "Beta" precedes
 * "alpha2"?
 */
class DeviceNameComparator<T> : Comparator<T> {
    /**
     * Elements must be DiscoveredDevice. A blank name falls back to host, and keys compare
     * case-insensitively.
     */
    override fun compare(o1: T?, o2: T?): Int {
        val first = o1 as DiscoveredDevice
        val key1 = (first.name.ifBlank { first.host }).lowercase()
        val second = o2 as DiscoveredDevice
        val key2 = (second.name.ifBlank { second.host }).lowercase()
        return compareValues(key1, key2)
    }
}
