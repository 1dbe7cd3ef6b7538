/*
 * A license id and installed flag, titled through the app-type table.
 */
package com.braroza.cosmoviewerng

data class BluetoothManagementLicense(
    val id: Int,
    val installed: Boolean,
) {
    val title: String
        get() = BluetoothManagementAppTypes.title(id)
}
