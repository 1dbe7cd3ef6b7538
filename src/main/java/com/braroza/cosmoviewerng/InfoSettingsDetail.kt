/*
 * Builds two settings pages in the main activity: device info and licence. Each page creates its
 * views, wires its buttons and spinner to action objects, installs itself as
 * deviceSettingsJsonListener, and only then asks discovery for its config section. The apply
 * functions parse a JSON answer, ignore anything unparseable or for another param, and fill the
 * views. The info page raises isApplyingInfoConfig while it sets the spinner from a reply. The
 * licence page keeps the received config and key in Ref holders that it shares with its actions,
 * and draws the board id as a QR bitmap.
 */
package com.braroza.cosmoviewerng

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal fun MainActivity.showInfoSettingsDetail(contentHost: FrameLayout, title: TextView, showSections: () -> Unit) {
    val activity = this
    // Every id from 0 to 38 that has a name; blank ids get the generic "License N" title and are left out.
    val appTypes = (0..38)
        .filter { BluetoothManagementAppTypes.title(it) != "License $it (type $it)" }
        .map { MainActivity.DeviceAppType(it, BluetoothManagementAppTypes.title(it)) }
        .sortedWith(DeviceAppTypeIdComparator())
    // True until the first info config has been applied, so the spinner's first selection sends nothing.
    val isApplyingInfoConfig = Ref.BooleanRef().apply { element = true }
    // A holder passed to InfoConfigListener; it starts out null.
    val lastHandledInfoJson = Ref.ObjectRef<String?>()
    val boardValue = settingsValue(activity)
    val firmwareValue = settingsValue(activity)
    val nameEdit = styledSettingsEditText().apply { hint = "Device name" }
    val autoDetection = CheckBox(activity).apply {
        text = "Auto detection"
        setTextColor(Color.WHITE)
    }
    // Spinner positions equal the indexes in appTypes, because the adapter is built from that same
    // list.
    val cameraSpinner = Spinner(activity).apply {
        adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, appTypes).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }
    val cameraTypeBadge = TextView(activity).apply {
        textSize = 12f
        setTextColor(Color.WHITE)
        setPadding(dp(8), dp(4), dp(8), dp(4))
        background = roundedBackground(Color.rgb(42, 50, 61), dp(8))
    }
    val bluetoothEdit = styledSettingsEditText().apply { hint = "MAC code" }
    val statusText = settingsStatus(activity)
    // Hidden unless a gimbal type is selected, as set by the visibility refresh.
    val bluetoothCard = settingsFieldCard(
        activity, "Bluetooth device", bluetoothEdit,
        settingsDialogButton("Scan", accent = false, InfoSettingsScanBluetooth(statusText, activity))
    )
    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(settingsBackRow(activity, InfoSettingsShowSections(showSections)))
        addView(settingsLabel(activity, "Board"))
        addView(boardValue)
        addView(settingsLabel(activity, "Firmware"))
        addView(firmwareValue)
        addView(settingsLabel(activity, "Name"))
        addView(nameEdit)
        addView(autoDetection)
        addView(
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(settingsLabel(activity, "Camera type"), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(cameraTypeBadge)
            }
        )
        addView(cameraSpinner)
        addView(bluetoothCard)
        addView(statusText)
        addView(
            LinearLayout(activity).apply {
                gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                setPadding(0, dp(10), 0, 0)
                // Reload and Save are action objects that report into the same statusText.
                addView(settingsDialogButton("Reload", accent = false, InfoSettingsLoadingStatus(statusText, activity)))
                addView(
                    settingsDialogButton(
                        "Save",
                        accent = true,
                        InfoSettingsSaveChanges(bluetoothEdit, activity, nameEdit, autoDetection, statusText, appTypes, cameraSpinner)
                    )
                )
            }
        )
    }
    // The listener gets the flag holder itself, so it sees later changes made by
    // applyFullInfoResponse.
    cameraSpinner.onItemSelectedListener = InfoSettingsSpinnerListener(
        isApplyingInfoConfig, activity, bluetoothCard, autoDetection, cameraTypeBadge, appTypes, cameraSpinner
    )
    // Sets the card and badge for the spinner's initial position before any reply arrives.
    MainActivity.showInfoSettingsDetailRefreshBluetoothVisibility(bluetoothCard, activity, autoDetection, cameraTypeBadge, appTypes, cameraSpinner)
    contentHost.addView(
        ScrollView(activity).apply { addView(root) },
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    )
    // The listener is installed after the views are built, and it replaces whatever listener the
    // previously shown page had set.
    deviceSettingsJsonListener = InfoConfigListener(
        lastHandledInfoJson, activity, isApplyingInfoConfig, boardValue, firmwareValue, nameEdit, autoDetection,
        appTypes, cameraSpinner, bluetoothEdit, bluetoothCard, cameraTypeBadge
    )
    // The request goes out last, once the listener is in place to receive the answer.
    discovery.requestDeviceSettingsConfig("info")
}

internal fun MainActivity.showLicenseSettingsDetail(contentHost: FrameLayout, title: TextView, showSections: () -> Unit) {
    val activity = this
    // Holds a default LicenseConfig until the first reply replaces it.
    val licenseConfig = Ref.ObjectRef<MainActivity.LicenseConfig>().apply { element = MainActivity.LicenseConfig() }
    // Stays empty until a reply sets it to the received key; it is passed to the install action.
    val initialLicenseKey = Ref.ObjectRef<String>().apply { element = "" }
    val lastHandledLicenseJson = Ref.ObjectRef<String>()
    val cameraTypeValue = settingsValue(activity)
    // Selectable so the board id can be copied by hand.
    val boardIdValue = settingsValue(activity).apply { setTextIsSelectable(true) }
    // The white background shows while no QR image is set.
    val qrImageView = ImageView(activity).apply { setBackgroundColor(Color.WHITE) }
    val licenseKeyEdit = styledSettingsEditText().apply { hint = "License key" }
    val statusText = settingsStatus(activity)
    val installCard = settingsFieldCard(
        activity, "Install license key", licenseKeyEdit,
        settingsDialogButton("Install", accent = true, LicenseKeyInstallAction(licenseKeyEdit, initialLicenseKey, statusText, activity))
    )
    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(settingsBackRow(activity, LicenseSettingsShowSections(showSections)))
        addView(settingsLabel(activity, "Camera type"))
        addView(cameraTypeValue)
        addView(settingsLabel(activity, "Board ID"))
        addView(boardIdValue)
        // A 180 dp square, the same size that is passed to qrBitmap.
        addView(qrImageView, LinearLayout.LayoutParams(dp(180), dp(180)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(installCard)
        addView(statusText)
        addView(
            LinearLayout(activity).apply {
                gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                setPadding(0, dp(10), 0, 0)
                addView(settingsDialogButton("Reload", accent = false, LicenseSettingsLoadingStatus(statusText, activity)))
                // Copy reads licenseConfig, so it uses the most recent reply.
                addView(settingsDialogButton("Copy", accent = false, LicenseSettingsCopyBoardId(licenseConfig, statusText, activity)))
            }
        )
    }
    contentHost.addView(
        ScrollView(activity).apply { addView(root) },
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    )
    deviceSettingsJsonListener = LicenseSettingsJsonListener(
        lastHandledLicenseJson, activity, statusText, licenseConfig, initialLicenseKey, cameraTypeValue,
        boardIdValue, qrImageView, licenseKeyEdit, installCard
    )
    // Asks for the license section after the listener is set.
    discovery.requestDeviceSettingsConfig("license")
}

/**
 * Relies on spinner positions matching the indexes in appTypes.
 */
internal fun MainActivity.Companion.showInfoSettingsDetailSelectedAppType(
    appTypes: List<MainActivity.DeviceAppType>,
    cameraSpinner: Spinner,
): MainActivity.DeviceAppType = appTypes[cameraSpinner.selectedItemPosition]

internal fun MainActivity.Companion.showInfoSettingsDetailRefreshBluetoothVisibility(
    bluetoothCard: LinearLayout,
    activity: MainActivity,
    autoDetection: CheckBox,
    cameraTypeBadge: TextView,
    appTypes: List<MainActivity.DeviceAppType>,
    cameraSpinner: Spinner,
) {
    val selected = showInfoSettingsDetailSelectedAppType(appTypes, cameraSpinner)
    // The box keeps a "bt-gimbal-device": only the gimbal types (35 Zhiyun Rider M, 36 DJI Ronin) use it.
    bluetoothCard.visibility = if (selected.id == 35 || selected.id == 36) View.VISIBLE else View.GONE
    // The badge always shows the title of the current selection.
    cameraTypeBadge.text = selected.title
}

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
) {
    // Text that cannot be parsed is ignored, and so is an answer for any other param.
    val answer = runCatching { JSONObject(json) }.getOrNull() ?: return
    if (answer.optString("param") != "license") return
    // Missing fields fall back to defaults: app_type becomes -1, the strings become empty, and
    // license_valid counts only when it is exactly 1.
    val config = MainActivity.LicenseConfig(
        appType = answer.optInt("app_type", -1),
        boardId = answer.optString("board_id"),
        licenseKey = answer.optString("license"),
        licenseValid = answer.optInt("license_valid") == 1,
    )
    licenseConfig.element = config
    initialLicenseKey.element = config.licenseKey
    cameraTypeValue.text = BluetoothManagementAppTypes.title(config.appType)
    boardIdValue.text = config.boardId
    // A blank board id clears the image; otherwise the bitmap is 180 dp converted to pixels on
    // each side.
    qrImageView.setImageBitmap(if (config.boardId.isBlank()) null else qrBitmap(config.boardId, activity.dp(180)))
    licenseKeyEdit.setText(config.licenseKey)
    // A valid licence needs no key; the install card is shown while it is not valid.
    installCard.visibility = if (config.licenseValid) View.GONE else View.VISIBLE
    statusText.text = if (config.licenseValid) "license valid" else "license not valid"
}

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
) {
    val info = runCatching { JSONObject(json) }.getOrNull() ?: return
    // Answers whose value is btledevice belong to applySupplementalInfoResponse, so this function
    // skips them.
    if (info.optString("param") != "info" || info.optString("value") == "btledevice") return
    // Raised before the spinner is changed, so the selection event it causes is treated as applied
    // config.
    isApplyingInfoConfig.element = true
    // Model and id are joined by two spaces with blanks left out: model X and id 7 give "X  7",
    // and an id alone gives "7".
    boardValue.text = listOf(info.optString("board_model"), info.optString("board_id")).filter { it.isNotBlank() }.joinToString("  ")
    firmwareValue.text = info.optString("fw_ver")
    nameEdit.setText(info.optString("device_name"))
    autoDetection.isChecked = info.optInt("auto_detection") == 1
    // An app_type that is missing (-1) or not in appTypes gives -1 here and leaves the spinner
    // where it was.
    val position = appTypes.indexOfFirst { it.id == info.optInt("app_type", -1) }
    if (position >= 0) cameraSpinner.setSelection(position, false)
    bluetoothEdit.setText(info.optString("bt-gimbal-device"))
    // The card and badge are refreshed directly after the selection is set.
    MainActivity.showInfoSettingsDetailRefreshBluetoothVisibility(bluetoothCard, activity, autoDetection, cameraTypeBadge, appTypes, cameraSpinner)
    // The spinner reports the new selection in a posted message; this post runs after it.
    cameraSpinner.post { isApplyingInfoConfig.element = false }
}

internal fun applySupplementalInfoResponse(activity: MainActivity, bluetoothEdit: EditText, json: String) {
    val answer = runCatching { JSONObject(json) }.getOrNull() ?: return
    // Only a btledevice answer passes this check, and it updates just the gimbal device field.
    if (answer.optString("param") != "info" || answer.optString("value") != "btledevice") return
    bluetoothEdit.setText(answer.optString("bt-gimbal-device"))
}

internal fun settingsLabel(activity: MainActivity, text: String): TextView =
    TextView(activity).apply {
        this.text = text
        textSize = 12f
        setTextColor(MainActivity.COLOR_SECONDARY)
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        setPadding(activity.dp(2), activity.dp(10), 0, activity.dp(6))
    }

// Back at the left edge, as in the raw config view.
internal fun settingsBackRow(activity: MainActivity, back: () -> Unit): LinearLayout =
    LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, 0, 0, activity.dp(10))
        addView(activity.settingsDialogButton("Back", accent = false, back))
        // The spacer, with weight 1 and 40 dp high, takes the remaining width of the row.
        addView(View(activity), LinearLayout.LayoutParams(0, activity.dp(40), 1f))
    }

private fun settingsStatus(activity: MainActivity): TextView =
    TextView(activity).apply {
        textSize = 12f
        setTextColor(MainActivity.COLOR_SECONDARY)
        setPadding(activity.dp(2), activity.dp(10), 0, 0)
    }

// A labelled card holding a text field with its button beside it.
private fun settingsFieldCard(activity: MainActivity, label: String, field: EditText, button: View): LinearLayout =
    LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10))
        background = activity.roundedBackground(Color.rgb(24, 28, 35), activity.dp(8), Color.rgb(42, 50, 61))
        addView(settingsLabel(activity, label))
        addView(
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                // With weight 1 and zero width, the field takes the width left over after the
                // button.
                addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(button)
            }
        )
    }

private fun settingsValue(activity: MainActivity): TextView =
    TextView(activity).apply {
        textSize = 14f
        setTextColor(Color.WHITE)
        setPadding(activity.dp(2), 0, 0, 0)
    }

private fun qrBitmap(text: String, size: Int): Bitmap {
    // ZXing is asked for a size by size matrix, and the width and height of the returned matrix
    // are used from here on.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    // Row-major order: index i maps to x = i % width and y = i / width. With width 180, i = 365
    // gives x = 5 and y = 2.
    val pixels = IntArray(matrix.width * matrix.height) {
        if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE
    }
    // The pixel array becomes an ARGB_8888 bitmap of the matrix's size.
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
