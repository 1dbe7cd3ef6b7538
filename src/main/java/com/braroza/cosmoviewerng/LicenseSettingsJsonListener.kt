/*
 * Receives license config JSON from the device and applies it to the license settings views
 * through a MainActivity helper. The lastHandledLicenseJson ref holds the last string applied, and
 * a repeat of that exact string is ignored.
 */
package com.braroza.cosmoviewerng

import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class LicenseSettingsJsonListener(private val lastHandledLicenseJson: Ref.ObjectRef<String>, private val activity: MainActivity, private val statusText: TextView, private val licenseConfig: Ref.ObjectRef<MainActivity.LicenseConfig>, private val initialLicenseKey: Ref.ObjectRef<String>, private val cameraTypeValue: TextView, private val boardIdValue: TextView, private val qrImageView: ImageView, private val licenseKeyEdit: EditText, private val installCard: LinearLayout) : (String) -> Unit {
    override fun invoke(json: String) {
        // This is a plain string compare, so the same data with different key order or spacing is
        // applied again.
        if (json == lastHandledLicenseJson.element) return
        // The string is recorded before it is applied, so if applying it throws, the same string
        // is still skipped next time.
        lastHandledLicenseJson.element = json
        MainActivity.showLicenseSettingsDetailApplyLicenseResponse(
            activity,
            statusText,
            licenseConfig,
            initialLicenseKey,
            cameraTypeValue,
            boardIdValue,
            qrImageView,
            licenseKeyEdit,
            installCard,
            json
        )
    }
}
