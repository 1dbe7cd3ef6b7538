/*
 * Function value that dismisses the given alert dialog each time it is invoked.
 */
package com.braroza.cosmoviewerng

import android.app.AlertDialog

internal class DismissDialogAction(
    private val dialog: AlertDialog
) : (() -> Unit) {
    override fun invoke() {
        dialog.dismiss()
    }
}
