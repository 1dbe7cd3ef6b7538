/*
 * Builds the JSON commands sent to the device and frames them the way BluetoothManagementMessages
 * reads them, between a record separator and a line feed. It also holds the size limit and the
 * license and version checks.
 */
package com.braroza.cosmoviewerng

import java.util.UUID
import org.json.JSONObject

object BluetoothManagementProtocol {
    val SERVICE_UUID: UUID = UUID.fromString("")
    val CHARACTERISTIC_UUID: UUID = UUID.fromString("")
    val NOTIFICATION_UUID: UUID = UUID.fromString("")

    const val MAX_MESSAGE_BYTES = 4096
    const val VERSION_URL =
        "https://vendor.example/apps/device-viewer/download/version.php"
    const val FIRMWARE_URL =
        "https://vendor.example/apps/device-viewer/download/firmware.csuf"

    /**
     * A pair keyed cmd or pin overwrites those fields, because JSONObject.put replaces an existing
     * key.
     */
    fun command(pin: String, cmd: String, vararg values: Pair<String, Any>): JSONObject {
        val result = JSONObject().put("cmd", cmd).put("pin", pin)
        values.forEach { (key, value) -> result.put(key, value) }
        return result
    }

    fun chunks(command: JSONObject): List<ByteArray> {
        val bytes = command.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_MESSAGE_BYTES) { "Message exceeds 4096 bytes." }
        // The limit covers only the JSON body, so a 45-byte body frames to 47 bytes and yields
        // chunks of 20, 20 and 7.
        val message = byteArrayOf(RS) + bytes + byteArrayOf(LF)
        // Split the framed message into pieces of at most 20 bytes.
        return message.indices.step(20).map { start ->
            message.copyOfRange(start, minOf(start + 20, message.size))
        }
    }

    /**
     * The key must have no NUL character and be exactly 484 bytes once encoded as UTF-8.
     */
    fun validLicense(key: String): Boolean {
        return !key.contains('\u0000') && key.toByteArray(Charsets.UTF_8).size == 484
    }

    /**
     * Non-numeric parts count as 0 and the shorter list is padded with 0, so 1.2 equals 1.2.0; the
     * first differing part decides the sign.
     */
    fun compareVersions(left: String, right: String): Int {
        val leftParts = left.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        val rightParts = right.split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
        for (index in 0 until maxOf(leftParts.size, rightParts.size)) {
            val difference = (leftParts.getOrNull(index) ?: 0).compareTo(rightParts.getOrNull(index) ?: 0)
            if (difference != 0) return difference
        }
        return 0
    }

    private const val RS: Byte = 0x1e
    private const val LF: Byte = 0x0a
}
