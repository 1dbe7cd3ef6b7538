/*
 * Runs the server firmware update by forwarding its config holder, views and host holder unchanged
 * to downloadAndUploadSystemFirmware; ServerFirmwareUpdateConfirm hands this action to
 * confirmSystem.
 */
package com.braroza.cosmoviewerng

import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ServerFirmwareUpdateAction(
    private val config: Ref.ObjectRef<MainActivity.SystemConfig?>,
    private val activity: MainActivity,
    private val statusText: TextView,
    private val firmwareProgress: ProgressBar,
    private val firmwareProgressText: TextView,
    private val firmwareUploadHost: Ref.ObjectRef<String>,
) : () -> Unit {
    override fun invoke() {
        downloadAndUploadSystemFirmware(config, activity, statusText, firmwareProgress, firmwareProgressText, firmwareUploadHost)
    }
}
