/*
 * Requests the "system" settings config through discovery and shows a temporary loading status.
 */
package com.braroza.cosmoviewerng

import android.widget.TextView

internal class LoadSystemSettingsAction(

					private val statusText: TextView,

					private val activity: MainActivity
				) : () -> Unit
{
	override fun invoke() {
		statusText.text = "loading..."
		activity.discovery.requestDeviceSettingsConfig("system")
		// Blanks the status after 1800 ms whatever it shows by then, including any reply text.
		statusText.postDelayed({ statusText.text = "" }, 1800L)
	}
}
