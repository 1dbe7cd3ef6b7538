/*
 * Bundles the web authentication checkbox, username and password fields with the status text and
 * activity into a no-argument action that passes them to the shared web auth save helper.
 */
package com.braroza.cosmoviewerng

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

internal class SaveWebAuthAction(

					private val webAuth: CheckBox,

					private val webUsername: EditText,

					private val statusText: TextView,

					private val webPassword: EditText,

					private val activity: MainActivity
				) : () -> Unit
{
	override fun invoke() {
		showSystemSettingsDetailSaveWebAuth(webAuth,webUsername,statusText,webPassword,activity)
	}
}
