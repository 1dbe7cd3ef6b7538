/*
 * Sends the "reset" system command through the shared helper, with "reset command sent" as the
 * message text.
 */
package com.braroza.cosmoviewerng

import android.widget.TextView

internal class SystemResetAction(

					private val activity: MainActivity,

					private val statusText: TextView
				) : () -> Unit
{
	override fun invoke() {
		showSystemSettingsDetailSendSystemCommand(activity,statusText,"reset","reset command sent")
	}
}
