/*
 * Copies the settings dialog's widget states into AppSettings, then refreshes the activity's
 * connected views, starts a new discovery search and closes the dialog. Each toggle arrives as a
 * pair, and only the checkbox in its second slot is read.
 */
package com.braroza.cosmoviewerng

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class SettingsSaveAction(

					private val appSettings: AppSettings,

					private val useTcp: Pair<View, CheckBox>,

					private val autoDiscovery: Pair<View, CheckBox>,

					private val directDiscovery: Pair<View, CheckBox>,

					private val host: EditText,

					private val showDebug: Pair<View, CheckBox>,

					private val enableGamepad: Pair<View, CheckBox>,

					private val selectedGamepad: Ref.ObjectRef<String>,

					private val rightStickModes: Map<String, GamepadRightStickMode>,

					private val activity: MainActivity,

					private val dialog: SettingsDialog
				) : () -> Unit
{
	override fun invoke() {
		appSettings.useTcpVideo = useTcp.second.isChecked
		appSettings.autoDiscoveryEnabled = autoDiscovery.second.isChecked
		appSettings.directDiscoveryEnabled = directDiscovery.second.isChecked
		// The host text is stored exactly as typed, without trimming or validation here.
		appSettings.directDiscoveryHost = host.text.toString()
		appSettings.showDebugOverlay = showDebug.second.isChecked
		appSettings.enableGamepad = enableGamepad.second.isChecked
		appSettings.selectedGamepadDescriptor = selectedGamepad.element
		// Writes one mode for each descriptor in the map; an empty map writes none.
		for ((descriptor, mode) in rightStickModes) {
			appSettings.setGamepadRightStickMode(descriptor, mode)
		}
		// Runs only after every field is written, so the view refresh and the new search see the
		// saved values.
		activity.updateConnectedDynamicViews(activity.currentState)
		activity.discovery.searchNow()
		dialog.dismiss()
	}
}
