/*
 * Downloads a firmware file from updateUrl into the app cache, then passes it with the shared
 * upload host to uploadFirmwareFile, showing each stage on the progress bar and status text. Views
 * are changed only inside runOnUiThread, while the download and upload block the calling thread,
 * so invoke has to run off the main thread. Any exception at any step stops the run and is shown
 * as a failure.
 */
package com.braroza.cosmoviewerng

import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref

internal class DownloadAndUploadFirmware(
    private val activity: MainActivity,
    private val updateUrl: String,
    private val statusText: TextView,
    private val firmwareProgress: ProgressBar,
    private val firmwareProgressText: TextView,
    private val firmwareUploadHost: Ref.ObjectRef<String>,
) : () -> Unit {
    override fun invoke() {
        try {
            activity.runOnUiThread {
                setFirmwareProgress(firmwareProgress, firmwareProgressText, 0, "Downloading update file...")
                statusText.text = ""
            }
            // Download the update into the cache dir, named after the last URL path segment
            val uploadFile = URL(updateUrl).let {
                // A path of /fw/v2.csuf gives v2.csuf, while an empty path or one ending in a
                // slash gives a blank name and the fallback is used. An existing cached file with
                // that name is overwritten.
                val fileName = it.path.substringAfterLast('/').ifBlank { "braroza-ng.csuf" }
                val outFile = File(activity.cacheDir, fileName)
                (it.openConnection() as HttpURLConnection)
                    .apply {
                        // Times are in milliseconds: 30 s to connect, and up to 180 s waiting on
                        // any single read rather than on the whole download.
                        connectTimeout = 30_000
                        readTimeout = 180_000
                    }
                    .let { conn -> try { conn.getInputStream().use { input -> outFile.outputStream().use { output -> input.copyTo(output) } } }
                    finally { conn.disconnect() }
                    outFile
                    }
            }
            activity.runOnUiThread { setFirmwareProgress(firmwareProgress, firmwareProgressText, 50, "Uploading file...") }
            val response = uploadFirmwareFile(activity, firmwareUploadHost, uploadFile)
            activity.runOnUiThread {
                setFirmwareProgress(firmwareProgress, firmwareProgressText, 100, "Done! Device will be rebooted...")
                statusText.text = response
            }
        } catch (e: Exception) {
            // Resets the bar to 0 with empty text, and uses the exception's class name when its
            // message is null.
            activity.runOnUiThread {
                setFirmwareProgress(firmwareProgress, firmwareProgressText, 0, "")
                statusText.text = "Update failed: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }
}
