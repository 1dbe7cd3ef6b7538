package com.braroza.cosmoviewerng

import java.util.Comparator

import kotlin.comparisons.compareValues

class CpuUsageDescendingComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so the highest cpuPercent sorts first.
     */
    override fun compare(first: T?, second: T?): Int =
        compareValues((second as DeviceDiscoveryService.ThreadCpuUsage).cpuPercent, (first as DeviceDiscoveryService.ThreadCpuUsage).cpuPercent)
}
