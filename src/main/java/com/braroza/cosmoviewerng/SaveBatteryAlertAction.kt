/*
 * Bundles the battery alert checkbox, timeout field, activity and status text into a no-argument
 * action that passes them all to the shared battery alert save helper.
 */
package com.braroza.cosmoviewerng

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

internal class SaveBatteryAlertAction(

					private val batteryAlert: CheckBox,

					private val batteryTimeout: EditText,

					private val activity: MainActivity,

					private val statusText: TextView
				) : () -> Unit
{
	override fun invoke() {
		showSystemSettingsDetailSaveBatteryAlert(batteryAlert,batteryTimeout,activity,statusText)
	}
}
