/*
 * Copies a sampled CPU percentage into UI state. A per-thread CPU breakdown is sampled only while
 * the debug overlay setting is on; otherwise that text is cleared to empty.
 */
package com.braroza.cosmoviewerng

class TickCpuUsageReducer(private val cpuUsage: Double, private val service: DeviceDiscoveryService): (UiState) -> UiState {
    override fun invoke(state: UiState) = state.copy(
        appCpuUsagePercent = cpuUsage,
        threadCpuDiagnosticsText = if (service.settings.showDebugOverlay) service.sampleThreadCpuUsage() else "",
    )
}
