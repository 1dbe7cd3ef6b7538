package com.braroza.cosmoviewerng

import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal fun MainActivity.showInfoSettingsDetail(contentHost: FrameLayout, title: TextView, showSections: () -> Unit) {
    throw NotImplementedError("issue #6")
}

internal fun MainActivity.showLicenseSettingsDetail(contentHost: FrameLayout, title: TextView, showSections: () -> Unit) {
    throw NotImplementedError("issue #6")
}

internal fun MainActivity.Companion.showInfoSettingsDetailSelectedAppType(
    appTypes: List<MainActivity.DeviceAppType>,
    cameraSpinner: Spinner,
): MainActivity.DeviceAppType = throw NotImplementedError("issue #6")

internal fun MainActivity.Companion.showInfoSettingsDetailRefreshBluetoothVisibility(
    bluetoothCard: LinearLayout,
    activity: MainActivity,
    autoDetection: CheckBox,
    cameraTypeBadge: TextView,
    appTypes: List<MainActivity.DeviceAppType>,
    cameraSpinner: Spinner,
): Unit = throw NotImplementedError("issue #6")

internal fun MainActivity.Companion.showLicenseSettingsDetailApplyLicenseResponse(
    activity: MainActivity,
    statusText: TextView,
    licenseConfig: Ref.ObjectRef<MainActivity.LicenseConfig>,
    initialLicenseKey: Ref.ObjectRef<String>,
    cameraTypeValue: TextView,
    boardIdValue: TextView,
    qrImageView: ImageView,
    licenseKeyEdit: EditText,
    installCard: LinearLayout,
    json: String,
): Unit = throw NotImplementedError("issue #6")

internal fun applyFullInfoResponse(
    activity: MainActivity,
    isApplyingInfoConfig: Ref.BooleanRef,
    boardValue: TextView,
    firmwareValue: TextView,
    nameEdit: EditText,
    autoDetection: CheckBox,
    appTypes: List<MainActivity.DeviceAppType>,
    cameraSpinner: Spinner,
    bluetoothEdit: EditText,
    bluetoothCard: LinearLayout,
    cameraTypeBadge: TextView,
    json: String,
): Unit = throw NotImplementedError("issue #6")

internal fun applySupplementalInfoResponse(activity: MainActivity, bluetoothEdit: EditText, json: String): Unit =
    throw NotImplementedError("issue #6")
