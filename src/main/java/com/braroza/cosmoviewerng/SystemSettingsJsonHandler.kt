/*
 * Handles system settings JSON from the device. A payload identical to the previous one is
 * dropped. A "sysmsg" message only updates the status text. Any other payload goes to the shared
 * apply helper along with the config holder, the applying flag and every settings widget.
 */
package com.braroza.cosmoviewerng

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class SystemSettingsJsonHandler(

					private val lastHandledSystemJson: Ref.ObjectRef<String?>,

					private val activity: MainActivity,

					private val statusText: TextView,

					private val config: Ref.ObjectRef<MainActivity.SystemConfig?>,

					private val applying: Ref.BooleanRef,

					private val fsRw: CheckBox,

					private val makePreview: CheckBox,

					private val webAuth: CheckBox,

					private val webUsername: EditText,

					private val webPassword: EditText,

					private val batteryAlert: CheckBox,

					private val batteryTimeout: EditText,

					private val overclocking: CheckBox
				) : (String) -> Unit
{
	override fun invoke(json: String)
	{
		// The last-seen holder is updated before parsing, so text that fails to parse is also
		// skipped when it repeats.
		if (json == lastHandledSystemJson.element) return
		lastHandledSystemJson.element = json
		val message =
			runCatching {
				JSONObject(json)
			}.getOrNull()
		// A missing cmd key does not match, so only an explicit sysmsg message is shown rather
		// than applied.
		if (message != null && message.optString("cmd") == "sysmsg")
		{
			statusText.text = message.optString("value")
			return
		}
		showSystemSettingsDetailApplySystemResponse(activity,config,applying,fsRw,makePreview,webAuth,webUsername,webPassword,batteryAlert,batteryTimeout,overclocking,json)
	}
}
