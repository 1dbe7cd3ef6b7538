/*
 * Builds a short label for each thread: the first 14 characters of its name, a colon, and
 * cpuPercent rounded to a whole percent.
 */
package com.braroza.cosmoviewerng

import java.util.Locale

internal object CpuUsageLabel : (DeviceDiscoveryService.ThreadCpuUsage) -> CharSequence {
    /**
     * For example, 12.6 prints as 13%.
     */
    override fun invoke(it: DeviceDiscoveryService.ThreadCpuUsage): CharSequence =
        "${it.name.take(14)}:${String.format(Locale.US, "%.0f%%", it.cpuPercent)}"
}
