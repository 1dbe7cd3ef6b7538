/*
 * Handles camera app type changes in the info settings spinner. It refreshes the Bluetooth card's
 * visibility and, when the shared flag is false, asks the device for the info config's btledevice
 * data for the chosen app type. The flag is only read here. While it is true, a selection only
 * refreshes visibility and sends no request.
 */
package com.braroza.cosmoviewerng

import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class InfoSettingsSpinnerListener(private val isApplyingInfoConfig: Ref.BooleanRef, private val activity: MainActivity, private val bluetoothCard: LinearLayout, private val autoDetection: CheckBox, private val cameraTypeBadge: TextView, private val appTypes: List<MainActivity.DeviceAppType>, private val cameraSpinner: Spinner) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // This runs on every selection, including those made while the flag is set, so visibility
        // always follows the spinner.
        MainActivity.showInfoSettingsDetailRefreshBluetoothVisibility(bluetoothCard, activity, autoDetection, cameraTypeBadge, appTypes, cameraSpinner)

        // Skip the request while the info config is being applied.
        if (!isApplyingInfoConfig.element) {
            // The third argument is the numeric id of the selected app type, sent as a string.
            activity.discovery.requestDeviceSettingsConfig(
                "info",
                "btledevice",
                MainActivity.showInfoSettingsDetailSelectedAppType(appTypes, cameraSpinner).id.toString()
            )
        }
    }

    /**
     * If the selection is cleared, nothing happens.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
