/*
 * After an install completes, stores the new key as current so installing it again reads as
 * unchanged, shows a message, and reloads the license config after 1.5 seconds.
 */
package com.braroza.cosmoviewerng

import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class LicenseKeyInstalledCallback(private val initialLicenseKey: Ref.ObjectRef<String>, private val nextKey: String, private val statusText: TextView, private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        initialLicenseKey.element = nextKey
        statusText.text = "key installed"
        statusText.postDelayed({ activity.discovery.requestDeviceSettingsConfig("license") }, 1500)
    }
}
