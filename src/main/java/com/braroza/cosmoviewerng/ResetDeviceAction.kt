/*
 * Callback that asks the activity's client to reset the device when invoked.
 */
package com.braroza.cosmoviewerng

class ResetDeviceAction(private val activity: DeviceManagementActivity): () -> Unit {
    override fun invoke() = activity.client.resetDevice()
}
