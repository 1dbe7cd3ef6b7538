/*
 * Handles an incoming info JSON string for the info settings screen and skips any string equal to
 * the last one handled. A new string is recorded in the shared reference, and then two steps run
 * in order. The first is a full response pass that receives the board, firmware, name, detection,
 * camera and Bluetooth widgets. The second is a supplemental pass that receives only the Bluetooth
 * edit field.
 */
package com.braroza.cosmoviewerng

import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class InfoConfigListener(
    // Shared with the enclosing info screen, so updates here are seen there too.
    private val lastHandledInfoJson: Ref.ObjectRef<String?>,
    private val activity: MainActivity,
    private val isApplyingInfoConfig: Ref.BooleanRef,
    private val boardValue: TextView,
    private val firmwareValue: TextView,
    private val nameEdit: EditText,
    private val autoDetection: CheckBox,
    private val appTypes: List<MainActivity.DeviceAppType>,
    private val cameraSpinner: Spinner,
    private val bluetoothEdit: EditText,
    private val bluetoothCard: LinearLayout,
    private val cameraTypeBadge: TextView
) : ((String) -> Unit) {
    override fun invoke(json: String) {
        // Duplicates are detected by exact string equality, so a reformatted but equivalent JSON
        // text is applied again.
        if (json == lastHandledInfoJson.element) {
            return
        }

        // The string is recorded before applying, so an identical string is ignored later even if
        // applying this one throws.
        lastHandledInfoJson.element = json
        applyFullInfoResponse(
            activity,
            isApplyingInfoConfig,
            boardValue,
            firmwareValue,
            nameEdit,
            autoDetection,
            appTypes,
            cameraSpinner,
            bluetoothEdit,
            bluetoothCard,
            cameraTypeBadge,
            json
        )
        // This runs after the full pass, so its changes to the Bluetooth field are applied last.
        applySupplementalInfoResponse(activity, bluetoothEdit, json)
    }
}
