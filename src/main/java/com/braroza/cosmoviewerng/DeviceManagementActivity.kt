package com.braroza.cosmoviewerng

import android.app.Activity

class DeviceManagementActivity : Activity() {
    internal lateinit var client: BluetoothManagementClient

    fun confirm(title: String, message: String, button: String, action: () -> Unit): Unit =
        throw NotImplementedError("issue #8")

    internal fun showLicenseInstall(license: BluetoothManagementLicense): Unit = throw NotImplementedError("issue #8")
}
