/*
 * Builds the top-level Device Settings list inside the shared dialog host. Each invocation clears
 * the host, sets the title and fills a scrolling vertical column with one card per section, in
 * list order. Each card's callback reads the shared showDetail reference when it runs, not when
 * the card is built, so the list and the section handler can refer to each other through reference
 * cells.
 */
package com.braroza.cosmoviewerng

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class DeviceSettingsDialogContent(
    private val contentHost: FrameLayout,
    private val title: TextView,
    private val activity: MainActivity,
    private val sections: List<MainActivity.DeviceSettingsSection>,
    // Assigned by the caller after this content is created, so it is read when a card is clicked.
    private val showDetail: Ref.ObjectRef<((MainActivity.DeviceSettingsSection) -> Unit)?>
) : (() -> Unit) {
    override fun invoke() {
        // Clearing first means repeated invocations replace the list instead of stacking copies.
        contentHost.removeAllViews()
        title.text = "Device Settings"
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, activity.dp(2), 0, activity.dp(8))
        }
        sections.forEach { section ->
            root.addView(
                activity.deviceSettingsSectionCard(section) {
                    // If the reference is still empty when a card fires, this throws an error
                    // worded like a lateinit access failure.
                    val detail = showDetail.element
                        ?: throw UninitializedPropertyAccessException("lateinit property showDetail has not been initialized")
                    detail(section)
                }
            )
        }
        // The column scrolls, so any number of sections fits in the host.
        contentHost.addView(
            ScrollView(activity).apply {
                addView(root)
            },
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }
}
