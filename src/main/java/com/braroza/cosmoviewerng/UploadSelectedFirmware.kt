/*
 * Copies the chosen firmware uri to a local file through copyFirmwareUriToCache, then uploads that
 * file with uploadFirmwareFile. Progress moves through 1, 50 and 100, with views changed only
 * inside runOnUiThread. Any exception resets the bar and reports the failure in the status text.
 */
package com.braroza.cosmoviewerng

import android.net.Uri
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class UploadSelectedFirmware(
    private val activity: MainActivity,
    private val uri: Uri?,
    private val selectedFirmwareName: Ref.ObjectRef<String>,
    private val statusText: TextView,
    private val firmwareProgress: ProgressBar,
    private val firmwareProgressText: TextView,
    private val firmwareUploadHost: Ref.ObjectRef<String>,
) : () -> Unit {
    override fun invoke() {
        try {
            activity.runOnUiThread {
                // Shows 1, not 0, because 0 with empty text is what the catch below uses to reset.
                setFirmwareProgress(firmwareProgress, firmwareProgressText, 1, "Preparing file...")
                statusText.text = ""
            }
            // The name is read from its holder at this moment, so a later change to
            // selectedFirmwareName does not affect this upload.
            val file = copyFirmwareUriToCache(activity, uri, selectedFirmwareName.element)
            activity.runOnUiThread { setFirmwareProgress(firmwareProgress, firmwareProgressText, 50, "Uploading file...") }
            val response = uploadFirmwareFile(activity, firmwareUploadHost, file)
            activity.runOnUiThread {
                setFirmwareProgress(firmwareProgress, firmwareProgressText, 100, "Done! Device will be rebooted...")
                statusText.text = response
            }
        } catch (e: Exception) {
            // Falls back to the exception's class name when its message is null.
            activity.runOnUiThread {
                setFirmwareProgress(firmwareProgress, firmwareProgressText, 0, "")
                statusText.text = "Upload failed: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }
}
