/*
 * Wraps dismissing the given dialog as a no-argument action.
 */
package com.braroza.cosmoviewerng

import android.app.Dialog

internal class SettingsDialogDismissAction(private val dialog: Dialog) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
