/*
 * Asks the device to scan for Bluetooth gimbal devices by sending updateconfig with param
 * bt-gimbal-device and value scan. No callback is passed, so the searching message stays until
 * other code replaces it.
 */
package com.braroza.cosmoviewerng

import android.widget.TextView

import org.json.JSONObject

internal class InfoSettingsScanBluetooth(private val statusText: TextView, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        statusText.text = "searching BT devices..."
        activity.discovery.sendDeviceSettingsCommand(JSONObject().put("cmd", "updateconfig").put("param", "bt-gimbal-device").put("value", "scan").toString())
    }
}
