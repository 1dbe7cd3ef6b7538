/*
 * Orders thread CPU entries with the highest cpuPercent first, because the arguments to
 * compareValues are swapped; 80 sorts before 20.
 */
package com.braroza.cosmoviewerng

internal class CpuUsageDescendingComparator : Comparator<DeviceDiscoveryService.ThreadCpuUsage> {
    override fun compare(first: DeviceDiscoveryService.ThreadCpuUsage, second: DeviceDiscoveryService.ThreadCpuUsage): Int =
        compareValues(second.cpuPercent, first.cpuPercent)
}
