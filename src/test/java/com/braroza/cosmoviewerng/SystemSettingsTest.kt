package com.braroza.cosmoviewerng

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.FakeBox
import stubs.Host
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class SystemSettingsTest {
    private val box = FakeBox().start()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var dialog: View

    @Before
    fun openSystemSection() {
        AppSettings(RuntimeEnvironment.getApplication()).apply {
            directDiscoveryEnabled = true
            directDiscoveryHost = "127.0.0.1:5252"
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        Host.turn(5_000) { activity.currentState.devices.isNotEmpty() }
        (Host.viewWithText(activity.window.decorView, "FakeBox")!!.parent as View).performClick()
        Host.turn(3_000) { activity.currentState.connectedDevice != null }
        Host.viewWithText(activity.window.decorView, "Device")!!.performClick()
        dialog = ShadowDialog.getLatestDialog().window!!.decorView
        (Host.viewWithText(dialog, "System")!!.parent as View).performClick()
        // The box's system chapter starts with make_preview 1, so a checked box shows that its
        // values have been applied.
        Host.turn(5_000) { checkBox("Make preview").isChecked }
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        box.close()
    }

    private fun click(text: String) = Host.viewWithText(dialog, text)!!.performClick()

    private fun checkBox(text: String) = Host.viewWithText(dialog, text) as CheckBox

    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * single() fails the test unless the dialog holds exactly one ProgressBar.
     */
    private fun progress() = Host.views(dialog).filterIsInstance<ProgressBar>().single().progress

    private fun status(text: String) = Host.views(dialog).any { it is TextView && it.text.startsWith(text) }

    @Test
    fun showsBoxValuesAndSendsToggle() {
        assertEquals("admin", Host.views(dialog).filterIsInstance<EditText>().first().text.toString())
        assertFalse(checkBox("Read-write file system").isChecked)
        // Applying the received values sent nothing back.
        assertTrue(box.commands.none { it.contains("updateconfig") })
        click("Read-write file system")
        // box.config returns a copy of the chapter as the box answers it, so the wait ends once
        // the box has stored fs_rw.
        Host.turn(3_000) { box.config("system").getInt("fs_rw") == 1 }
        assertEquals(1, box.config("system").getInt("fs_rw"))
    }

    @Test
    fun rebootAsksBeforeSending() {
        click("Reboot")
        // Turns the looper for half a second, so that a reboot sent without confirmation would
        // reach the box.
        Host.turn(500)
        assertTrue(box.commands.none { it.contains("reboot") })
        confirm()
        Host.turn(3_000) { box.commands.any { it.contains("reboot") } }
        // FakeBox strips a leading '!' and trailing NUL, space and line-break characters, so the
        // exact JSON text can be compared.
        assertTrue(box.commands.contains("""{"cmd":"reboot"}"""))
    }

    private fun pickAndUpload(bytes: ByteArray) {
        val file = File(activity.filesDir, "picked.bin").apply { writeBytes(bytes) }
        click("Choose file")
        val request = shadowOf(activity).nextStartedActivityForResult
        // The picker must be started with code 1001. receiveResult then returns a RESULT_OK intent
        // whose data is the file's URI.
        assertEquals(1001, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        click("Upload")
        confirm()
        // Ends on the full bar or on a failure line, so a failed upload does not wait out the 10
        // s.
        Host.turn(10_000) { progress() == 100 || status("Upload failed") }
    }

    @Test
    fun uploadsPickedFile() {
        val bytes = ByteArray(70_000) { (it * 7).toByte() }
        pickAndUpload(bytes)
        assertEquals(100, progress())
        assertEquals("picked.bin", box.uploads.single().first)
        // FakeBox reads the body as ISO-8859-1, one char per byte, so every byte value comes back
        // unchanged.
        assertArrayEquals(bytes, box.uploads.single().second)
    }

    @Test
    fun refusedUploadFails() {
        // FakeBox answers an empty file part with 400, so the dialog must report HTTP 400 and
        // leave the bar at 0.
        pickAndUpload(ByteArray(0))
        assertTrue(status("Upload failed: HTTP 400"))
        assertEquals(0, progress())
    }

    @Test
    fun updatesFromServer() {
        val server = UpdateServer(443, File("target/update-server.p12")).start()
        try {
            server.firmware = ByteArray(50_000) { (it % 251).toByte() }
            click("Update from server")
            confirm()
            Host.turn(10_000) { progress() == 100 || status("Update failed") }
            assertEquals(1, server.requests.get())
            assertEquals("firmware.csuf", box.uploads.single().first)
            assertArrayEquals(server.firmware, box.uploads.single().second)
        } finally {
            // Stopping the server in finally frees port 443 even when an assertion fails.
            server.stop()
        }
    }
}
