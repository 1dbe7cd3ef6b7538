/*
 * Installs the license key the user typed onto the connected device. An unchanged key only shows
 * "key not changed". A changed key opens an AlertDialog, and its Install button sends an
 * updateconfig license command. The shared initialLicenseKey ref holds the key last installed, and
 * the callback updates it after the command completes.
 */
package com.braroza.cosmoviewerng

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class LicenseKeyInstallAction(private val licenseKeyEdit: EditText, private val initialLicenseKey: Ref.ObjectRef<String>, private val statusText: TextView, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val nextKey = licenseKeyEdit.text.toString()
        // The match is exact, so even added spaces count as a change.
        if (nextKey == initialLicenseKey.element) {
            statusText.text = "key not changed"
        } else {
            AlertDialog.Builder(activity)
                .setTitle("Are you sure?")
                .setMessage("Install this license key to the connected device?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Install") { _, _ ->
                    activity.discovery.sendDeviceSettingsCommand(
                        activity.jsonCommand(
                            "cmd" to "updateconfig",
                            "param" to "license",
                            "value" to nextKey
                        ),
                        LicenseKeyInstalledCallback(initialLicenseKey, nextKey, statusText, activity)
                    )
                }
                .show()
        }
    }
}
