/*
 * Records which host a firmware upload should target, then opens the system document picker for
 * any openable file. It also flags on the activity that the picker is open.
 */
package com.braroza.cosmoviewerng

import android.content.Intent
import kotlin.jvm.internal.Ref

internal class ChooseFirmwareFileAction(

					private val firmwareUploadHost: Ref.ObjectRef<String>,

					private val activity: MainActivity
				) : () -> Unit
{
	override fun invoke()
	{
		// Keeps the previous host when no device is connected or the connected host is blank.
		firmwareUploadHost.element = activity.currentState.connectedDevice?.host?.takeIf { it.isNotBlank() } ?: firmwareUploadHost.element
		val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
			addCategory(Intent.CATEGORY_OPENABLE)
			type = "*/*"
			addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
		}
		activity.isFirmwareFilePickerOpen = true
		// The chosen file is delivered to the activity's result handling under request code 1001.
		activity.startActivityForResult(intent, 1001)
	}
}
