/*
 * Drives the Bluetooth device-management screen under Robolectric. connect gives the adapter one
 * scanned box with both permissions granted, opens the activity, taps the box row, answers the PIN
 * dialog and returns the single GATT the screen opened. notify feeds text into that GATT's
 * callback one piece at a time, and find searches the view tree for text. Each test then checks
 * what the screen shows after a given order of notifications. The file-wide suppression covers
 * deprecated Bluetooth calls such as the characteristic value setter.
 */
@file:Suppress("DEPRECATION")

package com.braroza.cosmoviewerng

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.AlertDialog
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DeviceManagementActivityTest {
    private val info = "\u001e{\"cmd\":\"info\",\"device_name\":\"Cosmo\",\"fw_ver\":\"1.2\",\"app_type\":6," +
        "\"license_list\":[{\"id\":6,\"st\":1},{\"id\":25,\"st\":0}]}\n"
    private lateinit var root: View

    // Opens the screen with one box in the scan results, taps its row and connects with a PIN.
    private fun connect(): BluetoothGatt {
        val app = RuntimeEnvironment.getApplication()
        // Without both permissions granted, the screen could not scan for or connect to the box.
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val box = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(box).setName("Box")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(box, null, -50, 0))
        root = Robolectric.buildActivity(DeviceManagementActivity::class.java).setup().get().window.decorView
        // The row text joins the name, a newline, the address and the -50 RSSI from the scan
        // result with its dBm unit. find matches a substring, so this whole text must sit in one
        // TextView.
        find("Box\n00:11:22:33:44:55  -50 dBm").performClick()
        answer("1234")
        // single fails unless exactly one GATT connection was opened for the box.
        return shadowOf(box).bluetoothGatts.single()
    }

    private fun answer(text: String) {
        // Acts on whichever dialog is newest, so it must be called right after the step that opens
        // the PIN or key dialog. Idling the main looper runs what the click queued before the
        // caller checks the screen.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // As the framework delivers a notification: the value set, then the callback.
    private fun notify(gatt: BluetoothGatt, vararg parts: String) = parts.forEach {
        val characteristic = BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0)
        characteristic.value = it.toByteArray()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, characteristic.value)
    }

    private fun find(text: String, view: View = root): View = findOrNull(text, view) ?: error("no view \"$text\"")

    /**
     * Searches depth-first through children in order and returns the first TextView whose text
     * contains the string, buttons and edit fields included.
     */
    private fun findOrNull(text: String, view: View): View? = when (view) {
        is TextView -> view.takeIf { it.text.contains(text) }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findOrNull(text, view.getChildAt(it)) }
        else -> null
    }

    private fun assertShowsInfo() {
        find("Name: Cosmo")
        find("Application: GoPro (type 6)")
        find("GoPro (type 6)\ninstalled")
        find("License 25 (type 25)\nnot installed")
    }

    @Test
    fun scannedBoxConnectsAndShowsInfoFromChunks() {
        val gatt = connect()
        // Twenty-character pieces spread the message over many notifications, so the screen has to
        // join them before it can parse the message.
        notify(gatt, *info.chunked(20).toTypedArray())
        assertShowsInfo()
    }

    @Test
    fun malformedAndOversizedMessagesAreReportedAndTheNextShows() {
        val gatt = connect()
        // The newline ends an incomplete JSON object. Only the Failed: prefix is checked.
        notify(gatt, "\u001e{\"cmd\":", "\"info\",\n")
        find("Failed: ")
        // Five thousand characters with no newline: the size error is expected before any
        // terminator arrives, and the complete info sent next must still show.
        notify(gatt, "\u001e" + "x".repeat(5000))
        find("Failed: The device message is too large.")
        notify(gatt, info)
        assertShowsInfo()
    }

    @Test
    fun protocolPartsShowTheirFailure() {
        val gatt = connect()
        // Connecting while an unrelated service is present is expected to show a failure
        // containing Invalid UUID string. After info arrives, installing a key from the license
        // row must show the same failure.
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.randomUUID(), 0))
        shadowOf(gatt).notifyConnection("00:11:22:33:44:55")
        find("Invalid UUID string")
        notify(gatt, info)
        find("License 25 (type 25)").performClick()
        answer("key")
        find("Invalid UUID string")
    }
}
