package com.braroza.cosmoviewerng

import android.net.Uri
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The uri holder is nullable here, so an upload can be invoked before a file is set; the helper
 * receives it as it is.
 */
internal class UploadFirmwareAction(

					private val selectedFirmwareUri: Ref.ObjectRef<Uri?>,

					private val statusText: TextView,

					private val firmwareUploadHost: Ref.ObjectRef<String>,

					private val activity: MainActivity,

					private val selectedFirmwareName: Ref.ObjectRef<String>,

					private val firmwareProgress: ProgressBar,

					private val firmwareProgressText: TextView
				) : () -> Unit
{
	override fun invoke() {
		showSystemSettingsDetailUploadSelectedFirmwareFile(selectedFirmwareUri,statusText,firmwareUploadHost,activity,selectedFirmwareName,firmwareProgress,firmwareProgressText)
	}
}
