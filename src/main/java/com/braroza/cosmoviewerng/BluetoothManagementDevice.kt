/*
 * Pairs a scanned Bluetooth device with its address, name and signal strength.
 */
package com.braroza.cosmoviewerng

import android.bluetooth.BluetoothDevice

internal data class BluetoothManagementDevice(
    val device: BluetoothDevice,
    val address: String,
    val name: String,
    val rssi: Int,
)
