package com.braroza.cosmoviewerng

import android.net.Uri
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Uri and host holders are nullable here, so an upload can be invoked before a file or host is
 * set; the helper receives them as they are.
 */
internal class UploadFirmwareAction(

					private val selectedFirmwareUri: Ref.ObjectRef<Uri?>,

					private val statusText: TextView,

					private val firmwareUploadHost: Ref.ObjectRef<String?>,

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
