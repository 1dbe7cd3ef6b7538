/*
 * Builds an immutable snapshot of a device's status from a JSON object. Text fields are trimmed,
 * and a missing or JSON-null field becomes an empty string. Licenses are read from an array or
 * from a string holding an array, then filtered, deduplicated and sorted by id.
 */
package com.braroza.cosmoviewerng

import org.json.JSONArray
import org.json.JSONObject

internal data class BluetoothManagementInfo(
    val deviceName: String,
    val boardModel: String,
    val boardId: String,
    val firmwareVersion: String,
    val appType: Int,
    val wifiMode: String,
    val wifiAPBand: String,
    val wifiSSID: String,
    val wifiPassword: String,
    val cameraSSID: String,
    val cameraPassword: String,
    val licenses: List<BluetoothManagementLicense>,
) {
    companion object {
        fun parse(json: JSONObject): BluetoothManagementInfo {
            // license_list may arrive as a real JSONArray or as JSON text. A string that fails to
            // parse, or any other type, yields no licenses instead of an exception.
            val licenseList = when (val raw = json.opt("license_list")) {
                is JSONArray -> raw
                is String -> runCatching { JSONArray(raw) }.getOrNull()
                else -> null
            }
            val licenses = (0 until (licenseList?.length() ?: 0))
                .mapNotNull { index ->
                    val item = licenseList?.optJSONObject(index) ?: return@mapNotNull null
                    // A missing or non-numeric id reads as -1, so the next line drops that entry.
                    val id = item.optInt("id", -1)
                    if (id < 0) return@mapNotNull null
                    // A license counts as installed only when st is exactly 1, and a missing st
                    // reads as 0.
                    BluetoothManagementLicense(id = id, installed = item.optInt("st") == 1)
                }
                .distinctBy { it.id }
                .sortedBy { it.id }
            return BluetoothManagementInfo(
                deviceName = json.textValue("device_name"),
                boardModel = json.textValue("board_model"),
                boardId = json.textValue("board_id"),
                firmwareVersion = json.textValue("fw_ver"),
                appType = json.optInt("app_type"),
                wifiMode = json.textValue("wifi_mode"),
                wifiAPBand = json.textValue("wifi_ap_band"),
                wifiSSID = json.textValue("wifi_ssid"),
                wifiPassword = json.textValue("wifi_psk"),
                cameraSSID = json.textValue("camera_ssid"),
                cameraPassword = json.textValue("camera_psk"),
                licenses = licenses,
            )
        }

        private fun JSONObject.textValue(key: String): String {
            // isNull is true both for a missing key and for an explicit JSON null. Without this
            // check, optString would turn an explicit null into the text "null".
            if (isNull(key)) return ""
            return optString(key).trim()
        }
    }
}
