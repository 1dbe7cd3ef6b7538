/*
 * When invoked, sends the captured license's id to the client's setAppType, after
 * LicenseTapAction's confirmation.
 */
package com.braroza.cosmoviewerng

class SetActiveLicenseAction(
    private val activity: DeviceManagementActivity,
    private val license: BluetoothManagementLicense,
): () -> Unit {
    override fun invoke() = activity.client.setAppType(license.id)
}
