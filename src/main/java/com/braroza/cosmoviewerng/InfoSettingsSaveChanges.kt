/*
 * Gathers the info settings form into one updateconfig command for the app_type parameter and
 * sends it to the device. The status text changes before the send. The callback then reloads the
 * info config after a delay so the form can show what the device now holds.
 */
package com.braroza.cosmoviewerng

import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

internal class InfoSettingsSaveChanges(private val bluetoothEdit: EditText, private val activity: MainActivity, private val nameEdit: EditText, private val autoDetection: CheckBox, private val statusText: TextView, private val appTypes: List<MainActivity.DeviceAppType>, private val cameraSpinner: Spinner) : () -> Unit {
    override fun invoke() {
        // With limit = 2, the text is split only at the first space, so "a b c" gives MAC "a" and
        // code "b c". An empty field gives one empty part and no second part, so both values are
        // sent as empty strings.
        val btParts = bluetoothEdit.text.toString().split(" ", limit = 2)
        val btMac = btParts.getOrNull(0)
        val btCode = btParts.getOrNull(1)
        val json = activity.jsonCommand(
            "cmd" to "updateconfig",
            "param" to "app_type",
            "value" to MainActivity.showInfoSettingsDetailSelectedAppType(appTypes, cameraSpinner).id.toString(),
            "value2" to nameEdit.text.toString(),
            "value3" to if (autoDetection.isChecked) "1" else "0",
            "value4" to (btMac ?: ""),
            "value5" to (btCode ?: "")
        )
        // The callback does not change this text.
        statusText.text = "changes sent"
        activity.discovery.sendDeviceSettingsCommand(json, InfoSettingsChangesSentCallback(statusText, activity))
    }
}
