/*
 * Stores a picked firmware file's Uri and display name in shared holders, shows the name in the
 * file label, and clears the status line.
 */
package com.braroza.cosmoviewerng

import android.net.Uri
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class FirmwareFilePickedCallback(

					private val selectedFirmwareUri: Ref.ObjectRef<Uri?>,

					private val selectedFirmwareName: Ref.ObjectRef<String>,

					private val selectedFirmwareFileText: TextView,

					private val statusText: TextView,

					private val activity: MainActivity
				) : (Uri) -> Unit
{
	override fun invoke(uri: Uri)
	{
		selectedFirmwareUri.element = uri
		selectedFirmwareName.element = showSystemSettingsDetailDisplayNameForUri(activity, uri)
		// A blank display name falls back to a generic label so the field never appears empty
		// after a pick.
		selectedFirmwareFileText.text = if (selectedFirmwareName.element.isBlank()) "Local firmware file selected" else selectedFirmwareName.element
		// Clears any message left from an earlier upload or selection.
		statusText.text = ""
	}
}
