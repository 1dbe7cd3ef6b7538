/*
 * Asks the user to confirm uploading the chosen firmware file by passing confirmSystem an
 * UploadFirmwareAction built from the same views and holders.
 */
package com.braroza.cosmoviewerng

import android.net.Uri
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class SelectedFirmwareUploadConfirm(
    private val selectedFirmwareUri: Ref.ObjectRef<Uri?>,
    private val statusText: TextView,
    private val firmwareUploadHost: Ref.ObjectRef<String>,
    private val activity: MainActivity,
    private val selectedFirmwareName: Ref.ObjectRef<String>,
    private val firmwareProgress: ProgressBar,
    private val firmwareProgressText: TextView,
) : () -> Unit {
    override fun invoke() {
        // The Ref holders are passed themselves rather than their elements, so the action sees
        // whatever uri, name and host they hold when it reads them.
        confirmSystem(activity, "Upload firmware update?", "Do you really want to upload selected firmware file?", "Upload", UploadFirmwareAction(selectedFirmwareUri, statusText, firmwareUploadHost, activity, selectedFirmwareName, firmwareProgress, firmwareProgressText))
    }
}
