/*
 * Reassembles JSON messages from bytes that may arrive in arbitrary pieces, keeping unfinished
 * bytes in one buffer between calls to accept. A line feed completes a message, and clear drops
 * any pending bytes.
 */
package com.braroza.cosmoviewerng

import java.io.ByteArrayOutputStream
import org.json.JSONObject

class BluetoothManagementMessages {
    private val incoming = ByteArrayOutputStream()

    val hasPartialMessage: Boolean
        get() = incoming.size() > 0

    fun clear() {
        incoming.reset()
    }

    fun accept(data: ByteArray): List<JSONObject> {
        val messages = mutableListOf<JSONObject>()
        for (byte in data) {
            when (byte) {
                // A record separator discards any buffered bytes, so every message starts from an
                // empty buffer.
                RS -> incoming.reset()
                LF -> {
                    val text = incoming.toString(Charsets.UTF_8.name()).trim()
                    incoming.reset()
                    if (text.isNotEmpty()) {
                        // Blank lines are skipped; text that is not a JSON object makes the
                        // JSONObject constructor throw.
                        messages.add(JSONObject(text))
                    }
                }
                else -> {
                    // Up to MAX_MESSAGE_BYTES payload bytes fit: with 4095 buffered the write
                    // proceeds, and with 4096 the next byte throws.
                    require(incoming.size() < BluetoothManagementProtocol.MAX_MESSAGE_BYTES) {
                        "The device message is too large."
                    }
                    incoming.write(byte.toInt())
                }
            }
        }
        return messages
    }

    // A message starts with a record separator and ends with a line feed.
    private companion object {
        const val RS: Byte = 0x1e
        const val LF: Byte = 0x0a
    }
}
