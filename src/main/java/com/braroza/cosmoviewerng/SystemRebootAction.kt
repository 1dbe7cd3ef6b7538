/*
 * Sends the "reboot" system command through the shared helper, with "reboot command sent" as the
 * message text.
 */
package com.braroza.cosmoviewerng

import android.widget.TextView

internal class SystemRebootAction(

					private val activity: MainActivity,

					private val statusText: TextView
				) : () -> Unit
{
	override fun invoke() {
		showSystemSettingsDetailSendSystemCommand(activity,statusText,"reboot","reboot command sent")
	}
}
