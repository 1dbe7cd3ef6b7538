/*
 * Provides a screen that scans for Bluetooth LE boxes, connects to one with a PIN, and shows its
 * info, licences and Wi-Fi settings. Every scan result updates devices, keyed by address, and
 * redraws deviceList. Tapping a row asks for a PIN and hands the device to client. The client
 * reports messages, status texts and failures from its binder thread, and onCreate moves each of
 * them onto the UI thread. An info message fills infoSection and keeps the parsed info, which the
 * firmware check compares with a version fetched on a worker thread. Button, row and dialog
 * actions run through report, so their failures end up in statusText.
 */
package com.braroza.cosmoviewerng

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class DeviceManagementActivity : Activity() {
    /**
     * It is internal, so other code in the module can reach it, and it is only initialised in
     * onCreate.
     */
    internal lateinit var client: BluetoothManagementClient

    private lateinit var statusText: TextView
    private lateinit var deviceList: LinearLayout
    private lateinit var infoSection: LinearLayout
    private lateinit var infoText: TextView
    private lateinit var licenseList: LinearLayout
    private lateinit var wifiMode: EditText
    private lateinit var wifiBand: EditText
    private lateinit var wifiSsid: EditText
    private lateinit var wifiPassword: EditText
    /**
     * Insertion-ordered by address, so rows keep the order in which devices were first seen; a
     * repeated result replaces the entry in place.
     */
    private val devices = LinkedHashMap<String, BluetoothManagementDevice>()
    /**
     * Non-null only while a scan started by startScan is running.
     */
    private var scanner: BluetoothLeScanner? = null
    /**
     * The last parsed info; checkFirmware does nothing until it is set.
     */
    private var info: BluetoothManagementInfo? = null

    // Scan results arrive on the main thread; a device seen again replaces its row.
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // device.name may be null; the empty string stored instead makes the row show the
            // address.
            devices[device.address] = BluetoothManagementDevice(device, device.address, device.name ?: "", result.rssi)
            // Every result rebuilds the whole list.
            showDevices()
        }

        override fun onScanFailed(errorCode: Int) {
            statusText.text = "Bluetooth scan failed (error $errorCode)"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The client's callbacks arrive off the main thread, so each one switches to the UI thread
        // before it touches any view.
        client = BluetoothManagementClient(
            this,
            { message -> runOnUiThread { showMessage(message) } },
            { text -> runOnUiThread { statusText.text = text } },
            { error -> runOnUiThread { showFailure(error) } },
        )
        statusText = label("", 13f, MainActivity.COLOR_SECONDARY)
        deviceList = column()
        infoText = label("", 14f, Color.WHITE)
        licenseList = column()
        wifiMode = editText("Wi-Fi mode")
        wifiBand = editText("Wi-Fi band")
        wifiSsid = editText("Wi-Fi SSID")
        wifiPassword = editText("Wi-Fi password").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // Stays hidden until the first info message arrives.
        infoSection = column().apply {
            visibility = View.GONE
            addView(header("Device"))
            addView(infoText)
            addView(header("Licenses"))
            addView(licenseList)
            addView(header("Wi-Fi"))
            listOf(wifiMode, wifiBand, wifiSsid, wifiPassword).forEach { addView(it, fieldLayout()) }
            addView(column().apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(8), 0, 0)
                addView(button("Save Wi-Fi", true) {
                    statusText.text = "Saving Wi-Fi settings..."
                    // Builds the action from the current field texts and invokes it immediately.
                    SaveWiFiAction(
                        this@DeviceManagementActivity,
                        wifiMode.text.toString(),
                        wifiBand.text.toString(),
                        wifiSsid.text.toString(),
                        wifiPassword.text.toString(),
                    )()
                })
                addView(button("Check firmware", false) { checkFirmware() })
                addView(button("Reset", false) {
                    // The reset action runs only after the dialog is confirmed.
                    confirm("Reset device?", "The device goes back to its default settings.", "Reset", ResetDeviceAction(this@DeviceManagementActivity))
                })
            })
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.rgb(18, 21, 26))
            addView(column().apply {
                setPadding(dp(16), dp(16), dp(16), dp(16))
                addView(label("Bluetooth devices", 20f, Color.WHITE).apply { typeface = Typeface.DEFAULT_BOLD })
                addView(statusText)
                // Adjusts the layout params the button already carries, setting no start margin
                // and 8 dp above, so Scan lines up with the text.
                addView(button("Scan", false) { scan() }.apply {
                    (layoutParams as LinearLayout.LayoutParams).apply { marginStart = 0; topMargin = dp(8) }
                })
                addView(header("Devices"))
                addView(deviceList)
                addView(infoSection)
            })
        })
        // Request code 1 is used for every permission request; no result handler is overridden
        // here, and onResume checks the permissions again.
        val missing = missingPermissions()
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    // The permission answer comes before onResume, so a granted request starts scanning here.
    override fun onResume() {
        super.onResume()
        if (missingPermissions().isEmpty()) startScan() else statusText.text = "Bluetooth permission is needed to search."
    }

    override fun onPause() {
        // Scanning stops whenever the screen leaves the foreground, and onResume restarts it with
        // a cleared list.
        stopScan()
        super.onPause()
    }

    override fun onDestroy() {
        // The GATT connection ends together with the activity.
        client.close()
        super.onDestroy()
    }

    fun confirm(title: String, message: String, button: String, action: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(button) { _, _ -> report(action) }
            .show()
    }

    internal fun showLicenseInstall(license: BluetoothManagementLicense) {
        val keyEdit = editText("License key")
        AlertDialog.Builder(this)
            .setTitle("Install license")
            .setMessage(license.title)
            .setView(keyEdit)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Install") { _, _ ->
                report {
                    // The key is trimmed before validation, so surrounding spaces do not fail the
                    // check.
                    val key = keyEdit.text.toString().trim()
                    if (BluetoothManagementProtocol.validLicense(key)) {
                        client.installLicense(key)
                    } else {
                        statusText.text = "The license key is not valid."
                    }
                }
            }
            .show()
    }

    /**
     * On API 31 and above the scan and connect permissions are required; older versions need fine
     * location for LE scans. Only the permissions not yet granted are returned, and the list is
     * empty when all of them are.
     */
    private fun missingPermissions(): List<String> =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else
            listOf(Manifest.permission.ACCESS_FINE_LOCATION))
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    private fun scan() {
        val missing = missingPermissions()
        // When permissions are missing they are requested, and the scan then starts from onResume.
        if (missing.isEmpty()) startScan() else requestPermissions(missing.toTypedArray(), 1)
    }

    /**
     * stopScan runs first so that the same callback is never registered for two scans.
     */
    private fun startScan() = report {
        stopScan()
        // adapter is null on hardware without Bluetooth, and bluetoothLeScanner is null while
        // Bluetooth is off; both cases throw into report.
        val leScanner = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner
            ?: throw IllegalStateException("Bluetooth is off or not available.")
        // The list is cleared before the new scan so that stale devices disappear.
        devices.clear()
        showDevices()
        leScanner.startScan(scanCallback)
        // scanner is stored only after startScan returns, so a throw leaves it null.
        scanner = leScanner
        statusText.text = "Searching for devices..."
    }

    private fun stopScan() {
        scanner?.stopScan(scanCallback)
        scanner = null
    }

    private fun showDevices() {
        deviceList.removeAllViews()
        // Each row shows the name, or the address when the name is blank, followed by the address
        // and the signal strength. A device with no name therefore shows its address on both
        // lines.
        devices.values.forEach { device ->
            deviceList.addView(row("${device.name.ifBlank { device.address }}\n${device.address}  ${device.rssi} dBm") { askPin(device) })
        }
    }

    private fun askPin(device: BluetoothManagementDevice) {
        val pinEdit = editText("PIN").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle(device.name.ifBlank { device.address })
            .setMessage("Enter the device PIN")
            .setView(pinEdit)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Connect") { _, _ ->
                report {
                    // The scan is stopped before connecting.
                    stopScan()
                    client.connect(device.device, pinEdit.text.toString())
                }
            }
            .show()
    }

    private fun showMessage(message: JSONObject) {
        // Only messages whose cmd is info update the info section; any other message is shown raw
        // in the status line.
        if (message.optString("cmd") == "info") showInfo(BluetoothManagementInfo.parse(message))
        else statusText.text = message.toString()
    }

    private fun showInfo(info: BluetoothManagementInfo) {
        this.info = info
        infoText.text = listOf(
            "Name: ${info.deviceName}",
            "Board: ${info.boardModel}",
            "Board id: ${info.boardId}",
            "Firmware: ${info.firmwareVersion}",
            "Application: ${BluetoothManagementAppTypes.title(info.appType)}",
            "Wi-Fi: ${info.wifiMode} ${info.wifiAPBand} ${info.wifiSSID}",
            "Camera Wi-Fi: ${info.cameraSSID}",
        ).joinToString("\n")
        licenseList.removeAllViews()
        // Each licence gets a tappable row, and a tap goes to LicenseTapAction with that licence.
        info.licenses.forEach { license ->
            val state = if (license.installed) "installed" else "not installed"
            licenseList.addView(row("${license.title}\n$state", LicenseTapAction(license, this)))
        }
        // Each info message overwrites the Wi-Fi fields with the box's values, discarding any
        // unsaved edits.
        wifiMode.setText(info.wifiMode)
        wifiBand.setText(info.wifiAPBand)
        wifiSsid.setText(info.wifiSSID)
        wifiPassword.setText(info.wifiPassword)
        infoSection.visibility = View.VISIBLE
        statusText.text = "Device info received"
    }

    private fun checkFirmware() {
        // Without received info there is nothing to compare against, so the button does nothing.
        val installed = info?.firmwareVersion ?: return
        statusText.text = "Checking firmware version..."
        // The network request runs on its own thread, not on the main thread.
        thread(name = "firmware-version") {
            val result = try {
                val latest = (URL(BluetoothManagementProtocol.VERSION_URL).openConnection() as HttpURLConnection).run {
                    // Both timeouts are 30 seconds, so a stalled request ends as a failure text.
                    connectTimeout = 30_000
                    readTimeout = 30_000
                    // disconnect runs even when reading fails.
                    try { inputStream.bufferedReader().use { it.readText().trim() } } finally { disconnect() }
                }
                // A positive comparison result is reported as an available update; zero or
                // negative counts as up to date.
                if (BluetoothManagementProtocol.compareVersions(latest, installed) > 0)
                    "Firmware update available: $latest (installed $installed)"
                else
                    "Firmware is up to date ($installed)"
            } catch (e: Throwable) {
                // Any failure, a timeout included, becomes the status text instead of ending the
                // thread.
                failureText(e)
            }
            // The result is set from the UI thread, because views may only be touched there.
            runOnUiThread { statusText.text = result }
        }
    }

    // Every failure, Errors included (the protocol object may fail to initialise), goes to the status.
    private fun report(action: () -> Unit) {
        try {
            action()
        } catch (e: Throwable) {
            showFailure(e)
        }
    }

    private fun showFailure(error: Throwable) {
        statusText.text = failureText(error)
    }

    /**
     * Joins the message of the error and of each cause, and a throwable without a message
     * contributes its simple class name. Example: an exception with message "timeout" whose cause
     * is an IOException without a message gives "Failed: timeout: IOException".
     */
    private fun failureText(error: Throwable): String =
        "Failed: " + generateSequence(error) { it.cause }.joinToString(": ") { it.message ?: it.javaClass.simpleName }

    private fun column(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun label(text: String, size: Float, color: Int): TextView =
        TextView(this).apply {
            this.text = text
            textSize = size
            setTextColor(color)
            setPadding(0, dp(4), 0, dp(4))
        }

    private fun header(text: String): TextView =
        label(text, 16f, Color.WHITE).apply {
            typeface = Typeface.DEFAULT_BOLD
            // Overrides the padding from label to leave more space above headers.
            setPadding(0, dp(16), 0, dp(8))
        }

    private fun row(text: String, onClick: () -> Unit): TextView =
        label(text, 15f, Color.WHITE).apply {
            setBackgroundResource(R.drawable.bg_list_row)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            isFocusable = true
            isClickable = true
            // Row taps run through report.
            setOnClickListener { report(onClick) }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(8) }
        }

    private fun button(text: String, accent: Boolean, onClick: () -> Unit): Button =
        settingsDialogButton(text, accent) { report(onClick) }

    private fun editText(hint: String): EditText = styledSettingsEditText().apply { this.hint = hint }

    private fun fieldLayout() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = dp(8) }
}
