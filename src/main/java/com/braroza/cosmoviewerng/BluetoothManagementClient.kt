/*
 * Runs one Bluetooth LE GATT session with a box and exchanges JSON commands and messages over it.
 * connect opens the link, and the callbacks then run in order: they discover the management
 * service, enable notifications through the configuration descriptor, and finally request info.
 * Each command is split into chunks and queued in outgoing. Only one characteristic write is
 * outstanding at a time, and each write callback drops the finished chunk and starts the next.
 * Notified bytes go to messages, and each JSON object it yields is passed to onMessage. Every
 * failure inside a callback is handed to onError rather than left to escape.
 */
package com.braroza.cosmoviewerng

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Talks to a box over Bluetooth LE. The callbacks run on the Bluetooth binder thread: onMessage gets
 * every JSON message the box notifies, onState status texts, onError every failure.
 */
internal class BluetoothManagementClient(
    private val context: Context,
    private val onMessage: (JSONObject) -> Unit,
    private val onState: (String) -> Unit,
    private val onError: (Throwable) -> Unit,
) {
    // One command's chunks; sent gets a status text once its last chunk is written.
    private class Outgoing(val cmd: String, val chunks: ArrayDeque<ByteArray>, val sent: (String) -> Unit)

    /**
     * Fed by every notification; it is cleared after a JSONException or IllegalArgumentException
     * and on close.
     */
    private val messages = BluetoothManagementMessages()
    // The head chunk of the head command is the write in flight.
    private val outgoing = ArrayDeque<Outgoing>()
    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * Only set once service discovery finds the command characteristic; send refuses to queue a
     * command while it is null.
     */
    @Volatile private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * Put into every command that send builds, so it must be set before the automatic requestInfo
     * that follows the descriptor write.
     */
    private var pin = ""

    private val callback = object : BluetoothGattCallback() {
        // Each callback body runs inside guarded, so an exception reaches onError instead of the
        // binder thread.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = guarded {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                onState("Connected, discovering services...")
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onState("Disconnected (status $status)")
            }
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = guarded {
            // A missing service or characteristic throws, which guarded turns into onError, and
            // setup stops at that point.
            val service = gatt.getService(BluetoothManagementProtocol.SERVICE_UUID)
                ?: throw IllegalStateException("The device has no management service.")
            characteristic = service.getCharacteristic(BluetoothManagementProtocol.CHARACTERISTIC_UUID)
                ?: throw IllegalStateException("The device has no command characteristic.")
            val notification = service.getCharacteristic(BluetoothManagementProtocol.NOTIFICATION_UUID)
                ?: throw IllegalStateException("The device has no notification characteristic.")
            // Notifications need both the local flag and the descriptor write; the result of the
            // write comes back in onDescriptorWrite.
            gatt.setCharacteristicNotification(notification, true)
            val descriptor = notification.getDescriptor(CLIENT_CONFIGURATION)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = guarded {
            // Info is requested only after notifications are on, so the reply has a way to arrive.
            check(status == BluetoothGatt.GATT_SUCCESS) { "Enabling notifications failed (status $status)." }
            requestInfo()
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = guarded {
            // Example: a command split into 3 chunks takes 3 write callbacks. The first two only
            // drop a chunk and write the next one. The third empties the head, removes it, and
            // starts the first chunk of the following command.
            val done = synchronized(outgoing) {
                // A failed write drops every queued command, not just the current one.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    outgoing.clear()
                    throw IllegalStateException("Bluetooth write failed (status $status).")
                }
                val head = outgoing.first()
                head.chunks.removeFirst()
                if (head.chunks.isEmpty()) outgoing.removeFirst()
                writeNext()
                // head is returned only when its last chunk has gone out, and sent is invoked
                // after the lock is released.
                head.takeIf { it.chunks.isEmpty() }
            }
            done?.sent?.invoke("${done.cmd} command sent")
        }

        // Called on every Android version (from API 33 through the default of the three-argument form).
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Each caught exception clears messages before it is reported.
            try {
                messages.accept(characteristic.value).forEach(onMessage)
            } catch (e: JSONException) {
                messages.clear()
                onError(e)
            } catch (e: IllegalArgumentException) {
                messages.clear()
                onError(e)
            }
        }
    }

    fun connect(device: BluetoothDevice, pin: String) {
        // The previous connection and its queue are dropped first, so a second connect never
        // inherits state from the first.
        close()
        this.pin = pin
        onState("Connecting to ${device.address}...")
        // autoConnect is false, so this is a direct connection attempt whose progress arrives in
        // onConnectionStateChange.
        gatt = device.connectGatt(context, false, callback)
    }

    fun requestInfo() = send("info", onState)

    fun resetDevice() = send("reset", onState)

    // The Wi-Fi save result is ignored; the screen already says it is saving.
    fun saveWiFi(mode: String, band: String, ssid: String, password: String) = send(
        "wifi", WiFiNoOpCallback,
        "wifi_mode" to mode, "wifi_ap_band" to band, "wifi_ssid" to ssid, "wifi_psk" to password,
    )

    fun setAppType(id: Int) = send("app_type", onState, "value" to id)

    fun installLicense(key: String) = send("license", onState, "value" to key)

    fun close() {
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        characteristic = null
        // The queue is cleared under the same lock that the write callback uses.
        synchronized(outgoing) { outgoing.clear() }
        messages.clear()
    }

    private fun send(cmd: String, sent: (String) -> Unit, vararg values: Pair<String, Any>) {
        // The command is encoded and chunked before the connection check, so an encoding failure
        // throws first.
        val chunks = BluetoothManagementProtocol.chunks(BluetoothManagementProtocol.command(pin, cmd, *values))
        checkNotNull(characteristic) { "Not connected." }
        synchronized(outgoing) {
            outgoing.addLast(Outgoing(cmd, ArrayDeque(chunks), sent))
            // A write starts only when the queue was empty; otherwise the pending
            // onCharacteristicWrite will reach this command in turn.
            if (outgoing.size == 1) writeNext()
        }
    }

    // Called holding the outgoing lock.
    @Suppress("DEPRECATION")
    private fun writeNext() {
        // Returns quietly when nothing is queued.
        val chunk = outgoing.firstOrNull()?.chunks?.first() ?: return
        val target = characteristic
        // A null characteristic, a missing gatt or a writeCharacteristic that returns false all
        // clear the queue and throw. From onCharacteristicWrite the exception reaches onError
        // through guarded; from send it reaches the caller.
        if (target == null || gatt?.run { target.value = chunk; writeCharacteristic(target) } != true) {
            outgoing.clear()
            throw IllegalStateException("Bluetooth write failed.")
        }
    }

    /**
     * Catches Throwable, so Errors are reported as well.
     */
    private fun guarded(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            onError(e)
        }
    }

    private companion object {
        // The standard Client Characteristic Configuration descriptor (0x2902).
        val CLIENT_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
