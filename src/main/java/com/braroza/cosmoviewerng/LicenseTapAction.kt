/*
 * Handles a tap on a license entry. An installed license asks for confirmation before becoming the
 * active application, and any other license opens the install screen.
 */
package com.braroza.cosmoviewerng

class LicenseTapAction(
    private val license: BluetoothManagementLicense,
    private val activity: DeviceManagementActivity,
): () -> Unit {
    override fun invoke() {
        if (license.installed)
            // Confirming runs SetActiveLicenseAction, which sends this license's id to the device
            // client.
            activity.confirm("Set active application?", license.title, "Set active", SetActiveLicenseAction(activity, license))
        else
            activity.showLicenseInstall(license)
    }
}
