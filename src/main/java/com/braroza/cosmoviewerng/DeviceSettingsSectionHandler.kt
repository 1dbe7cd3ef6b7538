/*
 * Shows one device settings section inside the shared dialog host. The info, license and system
 * chapters go to dedicated MainActivity screens. Every other chapter gets a generic raw-config
 * editor with a Back button, a read-only monospaced response pane, an editable command box, and
 * Reload, Template and Send buttons. Opening the editor fills the command box with an updateconfig
 * template and at once requests the chapter's config through the discovery service. Replies are
 * not pushed into the view; delayed callbacks copy the activity's latest stored JSON text into the
 * pane instead.
 */
package com.braroza.cosmoviewerng

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class DeviceSettingsSectionHandler(
    private val contentHost: FrameLayout,
    private val title: TextView,
    private val activity: MainActivity,
    // Assigned by the caller; read each time a section is opened or "Back" is pressed.
    private val showSections: Ref.ObjectRef<(() -> Unit)?>
) : ((MainActivity.DeviceSettingsSection) -> Unit) {
    override fun invoke(section: MainActivity.DeviceSettingsSection) {
        // The host is cleared before branching, so both the dedicated screens and the generic
        // editor start from an empty host.
        contentHost.removeAllViews()
        title.text = section.title
        // Chapter matching is exact and case-sensitive. Each dedicated screen receives the
        // showSections callback so it can navigate back to the list, and it throws if that
        // reference is still empty.
        if (section.chapter == "info") {
            activity.showInfoSettingsDetail(
                contentHost,
                title,
                showSections.element
                    ?: throw UninitializedPropertyAccessException("lateinit property showSections has not been initialized")
            )
            return
        }
        if (section.chapter == "license") {
            activity.showLicenseSettingsDetail(
                contentHost,
                title,
                showSections.element
                    ?: throw UninitializedPropertyAccessException("lateinit property showSections has not been initialized")
            )
            return
        }
        if (section.chapter == "system") {
            activity.showSystemSettingsDetail(
                contentHost,
                title,
                showSections.element
                    ?: throw UninitializedPropertyAccessException("lateinit property showSections has not been initialized")
            )
            return
        }
        // Only chapters that are not info, license or system reach this generic editor.
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        val topRow = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, activity.dp(10))
            addView(
                activity.settingsDialogButton("Back", accent = false) {
                    (showSections.element
                        ?: throw UninitializedPropertyAccessException("lateinit property showSections has not been initialized")).invoke()
                }
            )
            // A zero-width spacer with weight 1 takes all leftover width, which keeps Back at the
            // left edge of the row.
            addView(
                View(activity),
                LinearLayout.LayoutParams(0, activity.dp(40), 1f)
            )
        }
        root.addView(topRow)
        val response = TextView(activity).apply {
            textSize = 11f
            setTextColor(Color.WHITE)
            typeface = Typeface.MONOSPACE
            setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10))
            background = activity.roundedBackground(Color.rgb(10, 12, 16), activity.dp(8), Color.rgb(42, 50, 61))
            // The pane is selectable, so received config text can be copied out.
            setTextIsSelectable(true)
        }
        val command = activity.styledSettingsEditText().apply {
            typeface = Typeface.MONOSPACE
            minLines = 3
            isSingleLine = false
            gravity = Gravity.TOP or Gravity.LEFT
        }
        root.addView(
            TextView(activity).apply {
                text = "Raw config"
                textSize = 12f
                setTextColor(MainActivity.COLOR_SECONDARY)
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false
                setPadding(activity.dp(2), 0, 0, activity.dp(6))
            }
        )
        // A height of 0 with weight 1 lets the response pane take whatever vertical space the
        // labels, command box and button row leave, and scroll inside that space.
        root.addView(
            ScrollView(activity).apply {
                addView(response)
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
        root.addView(
            TextView(activity).apply {
                text = "Send command"
                textSize = 12f
                setTextColor(MainActivity.COLOR_SECONDARY)
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false
                setPadding(activity.dp(2), activity.dp(10), 0, activity.dp(6))
            }
        )
        // The command box has a fixed 96dp height, so it does not compete with the response pane
        // for weighted space.
        root.addView(command, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(96)))
        root.addView(
            LinearLayout(activity).apply {
                gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
                setPadding(0, activity.dp(10), 0, 0)
                addView(
                    activity.settingsDialogButton("Reload", accent = false) {
                        // Reload requests the same chapter again. The reply arrives
                        // asynchronously, so the pane is refreshed twice, at 700 ms and 1600 ms,
                        // to catch either a fast or a slower answer. If nothing new has arrived by
                        // then, the pane shows whatever text was stored earlier.
                        activity.discovery.requestDeviceSettingsConfig(section.chapter)
                        response.text = "Request sent..."
                        response.postDelayed({
                            refreshResponse(response, activity)
                        }, 700)
                        response.postDelayed({
                            refreshResponse(response, activity)
                        }, 1_600)
                    }
                )
                addView(
                    activity.settingsDialogButton("Template", accent = false) {
                        // This replaces any edits with a fresh template; for a chapter named x the
                        // box becomes {"cmd":"updateconfig","param":"x"}.
                        command.setText(templateFor(section))
                    }
                )
                addView(
                    activity.settingsDialogButton("Send", accent = true) {
                        // The box's text is sent as typed, with no JSON check here, and then
                        // refreshed on the same 700 ms and 1600 ms schedule as Reload.
                        activity.discovery.sendDeviceSettingsCommand(command.text.toString())
                        response.text = "Command sent..."
                        response.postDelayed({
                            refreshResponse(response, activity)
                        }, 700)
                        response.postDelayed({
                            refreshResponse(response, activity)
                        }, 1_600)
                    }
                )
            }
        )
        contentHost.addView(
            root,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // The initial load fills the template and requests the config without a click. It uses
        // longer delays, 900 ms and 1800 ms, than the buttons do.
        command.setText(templateFor(section))
        activity.discovery.requestDeviceSettingsConfig(section.chapter)
        response.text = "Request sent..."
        response.postDelayed({
            refreshResponse(response, activity)
        }, 900)
        response.postDelayed({
            refreshResponse(response, activity)
        }, 1_800)
    }

    companion object {
        /**
         * This copies the latest JSON text held in the activity state, or a placeholder when none
         * has arrived yet. It does not check which chapter or request that text came from.
         */
        private fun refreshResponse(view: TextView, activity: MainActivity) {
            view.text = activity.currentState.lastJsonText ?: "No config received yet."
        }

        // An updateconfig command for the chapter; the keys to change are added to it by hand.
        private fun templateFor(section: MainActivity.DeviceSettingsSection): String =
            JSONObject().put("cmd", "updateconfig").put("param", section.chapter).toString()
    }
}
