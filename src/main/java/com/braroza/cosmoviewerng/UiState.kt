/*
 * Holds one immutable snapshot of the viewer screen: found and connected devices, search status,
 * video stream size and rates, CPU use, overlay flags, device check results and diagnostic text.
 */
package com.braroza.cosmoviewerng

/**
 * Defaults describe an idle screen with empty lists and zero sizes and rates; the nullable device
 * check flags start as null, which stays distinct from false.
 */
data class UiState(
    val devices: List<DiscoveredDevice> = emptyList(),
    val connectedDevice: DiscoveredDevice? = null,
    val isSearching: Boolean = false,
    val lastStatusText: String = "Idle",
    val errorMessage: String? = null,
    val codecName: String? = null,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val frameRate: Double = 0.0,
    val bitrateBitsPerSecond: Double = 0.0,
    val appCpuUsagePercent: Double? = null,
    val isDisplayingVideo: Boolean = false,
    val shouldShowWaitingOverlay: Boolean = false,
    val deviceCameraConnected: Boolean? = null,
    val deviceLicenseValid: Boolean? = null,
    val deviceBoardSupported: Boolean? = null,
    val lastJsonText: String? = null,
    val streamDiagnosticsText: String = "",
    val decoderDiagnosticsText: String = "",
    val threadCpuDiagnosticsText: String = ""
)
