/*
 * Runs after the info settings command completes, then waits 1.5 seconds on the status view before
 * asking the device for the info config again.
 */
package com.braroza.cosmoviewerng

import android.widget.TextView

internal class InfoSettingsChangesSentCallback(private val statusText: TextView, private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        statusText.postDelayed({ activity.discovery.requestDeviceSettingsConfig("info") }, 1500)
    }
}
