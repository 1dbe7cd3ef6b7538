package com.braroza.cosmoviewerng

internal class BluetoothManagementClient {
    fun resetDevice(): Unit = throw NotImplementedError("issue #8")
    fun saveWiFi(mode: String, band: String, ssid: String, password: String): Unit = throw NotImplementedError("issue #8")
    fun setAppType(id: Int): Unit = throw NotImplementedError("issue #8")
}
