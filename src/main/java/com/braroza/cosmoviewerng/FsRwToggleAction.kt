/*
 * Sends the fs_rw system config key as "1" when built enabled, or "0" otherwise, through the
 * shared helper.
 */
package com.braroza.cosmoviewerng

import android.widget.TextView

internal class FsRwToggleAction(

					private val enabled: Boolean,

					private val activity: MainActivity,

					private val statusText: TextView
				) : () -> Unit
{
	override fun invoke() {
		showSystemSettingsDetailSendSystemConfig(activity,statusText,"fs_rw",if (enabled) "1" else "0")
	}
}
