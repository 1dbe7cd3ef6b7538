/*
 * Shows "loading...", asks the device for the license config, and clears the message 1.8 seconds
 * later, whether or not a reply has arrived.
 */
package com.braroza.cosmoviewerng

import android.widget.TextView

internal class LicenseSettingsLoadingStatus(private val statusText: TextView,  private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        statusText.text = "loading..."
        activity.discovery.requestDeviceSettingsConfig("license")
        statusText.postDelayed({ statusText.text = "" }, 1800)
    }
}
