/*
 * Returns true while either the gamepad values view or the raw axes view has focus, and false
 * otherwise.
 */
package com.braroza.cosmoviewerng

import android.widget.TextView

internal class SettingsGamepadFocusCheck(private val gamepadValues: TextView, private val rawAxesValues: TextView) : () -> Boolean {
    override fun invoke(): Boolean {
        return gamepadValues.hasFocus() || rawAxesValues.hasFocus()
    }
}
