/*
 * Copies the current license config's board ID and app type to the clipboard, or reports that the
 * board ID is empty.
 */
package com.braroza.cosmoviewerng

import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class LicenseSettingsCopyBoardId(private val licenseConfig: Ref.ObjectRef<MainActivity.LicenseConfig>, private val statusText: TextView, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // isBlank also treats a board ID made only of whitespace as empty.
        if (licenseConfig.element.boardId.isBlank()) {
            statusText.text = "empty board id"
        } else {
            // For example, board ID "B1" with app type 3 copies "B1 id=3".
            activity.copyToClipboard("Board ID", licenseConfig.element.boardId + " id=" + licenseConfig.element.appType)
            statusText.text = "Board ID copied to clipboard"
        }
    }
}
