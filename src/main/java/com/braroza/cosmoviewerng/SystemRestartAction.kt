/*
 * Sends the "restart" system command through the shared helper, with "restart command sent" as the
 * message text.
 */
package com.braroza.cosmoviewerng

import android.widget.TextView

internal class SystemRestartAction(

					private val activity: MainActivity,

					private val statusText: TextView
				) : () -> Unit
{
	override fun invoke() {
		showSystemSettingsDetailSendSystemCommand(activity,statusText,"restart","restart command sent")
	}
}
