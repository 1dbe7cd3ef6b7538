/*
 * An alert dialog that offers every key and generic motion event to the activity's gamepad monitor
 * first. An event is consumed only if the monitor handled it and the capture holder reports true;
 * otherwise normal dialog dispatch runs.
 */
package com.braroza.cosmoviewerng

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.jvm.internal.Ref

class SettingsDialog(

					private val activity: MainActivity,

					private val captureGamepadInput: Ref.ObjectRef<() -> Boolean>
				) : AlertDialog(activity)
{
	override fun dispatchKeyEvent(event: KeyEvent): Boolean
	{
		// Consume the key only when the gamepad monitor handled it and capture is active.
		if (activity.gamepadMonitor.handleKey(event))
		{
			// The holder's function is read on each event, so swapping it changes capture without
			// rebuilding the dialog.
			if (captureGamepadInput.element())
				return true
		}
		return super.dispatchKeyEvent(event)
	}

	/**
	 * Uses the same rule as keys: handled motion is swallowed only while capture is on.
	 */
	override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean
	{
		if (activity.gamepadMonitor.handleMotion(event))
		{
			if (captureGamepadInput.element())
				return true
		}
		return super.dispatchGenericMotionEvent(event)
	}
}
