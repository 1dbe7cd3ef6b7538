/*
 * Captures Wi-Fi mode, band, SSID and password up front, then passes them unchanged to the
 * client's saveWiFi.
 */
package com.braroza.cosmoviewerng

class SaveWiFiAction(
    private val activity: DeviceManagementActivity,
    private val mode: String,
    private val band: String,
    private val ssid: String,
    private val password: String,
): () -> Unit {
    override fun invoke() = activity.client.saveWiFi(mode, band, ssid, password)
}
