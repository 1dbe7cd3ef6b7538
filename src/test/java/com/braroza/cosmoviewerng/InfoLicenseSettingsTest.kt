/*
 * Checks MainActivity's device settings dialog against a FakeBox on port 5272 that reports app
 * type 6. open starts the box, connects to the first listed device, opens the dialog and enters a
 * section. The tests then look up views inside that dialog through view, edit and shows, and
 * compare them with what the box recorded in its config and command list. With withBox false, no
 * box is started or connected, so the dialog opens with nothing to fill it.
 */
package com.braroza.cosmoviewerng

import android.content.ClipboardManager
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.FakeBox
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class InfoLicenseSettingsTest {
    private var box: FakeBox? = null
    private var controller: ActivityController<MainActivity>? = null
    private lateinit var root: View

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        box?.close()
    }

    /** Connects to the box (when there is one), opens the device settings dialog and the section. */
    private fun open(section: String, withBox: Boolean = true): MainActivity {
        if (withBox) box = FakeBox(udpPort = 5272, name = "Bench box", appType = 6).start()
        val activity = Host.launch("127.0.0.1:5272").also { controller = it }.get()
        if (withBox) {
            Host.turn(3_000) { activity.currentState.devices.isNotEmpty() }
            activity.discovery.connect(activity.currentState.devices.first())
        }
        activity.showDeviceSettingsDialog()
        // root becomes the latest dialog's window, so click, view, edit and shows search only
        // inside the settings dialog from here on.
        root = ShadowDialog.getLatestDialog().window!!.decorView
        click(section)
        return activity
    }

    private fun click(text: String) =
        Host.viewWithText(root, text)!!.let { (if (it.isClickable) it else it.parent as View).performClick() }

    private inline fun <reified T : View> view(match: (T) -> Boolean = { true }) =
        Host.views(root).filterIsInstance<T>().first(match)

    private fun edit(hint: String) = view<EditText> { it.hint == hint }

    private fun shows(text: String) = Host.viewWithText(root, text) != null

    @Test
    fun infoShowsTheBoxValuesAndSaveSendsTheEditedNameAndType() {
        open("Info")
        val box = box!!
        // The board id is read from the box, so the expected text follows whatever FakeBox
        // reports.
        val boardId = box.config("info").getString("board_id")
        Host.turn(5_000) { edit("Device name").text.toString() == "Bench box" }
        // Two spaces separate the board label from the id in the expected text.
        assertTrue(shows("FakeBox board  $boardId") && shows("1.0.0") && shows("GoPro (type 6)"))
        assertTrue(view<CheckBox>().isChecked)
        assertFalse(edit("MAC code").isShown)
        // A plain wait with no condition gives the app time to send anything. The check after it
        // confirms that filling the form from the box's answer sent no btledevice command.
        Host.turn(500)
        assertFalse("applying the answer asks for nothing", box.commands.any { it.contains("btledevice") })

        val spinner = view<Spinner>()
        // Picks the spinner entry whose DeviceAppType id is 36. Choosing it alone is expected to
        // send a btledevice command carrying value2 36 and to reveal the MAC code field.
        spinner.setSelection((0 until spinner.count).first { (spinner.getItemAtPosition(it) as MainActivity.DeviceAppType).id == 36 })
        Host.turn(2_000) { box.commands.any { it.contains("btledevice") } }
        assertTrue(box.commands.any { it.contains("\"value2\":\"36\"") })
        assertTrue(shows("DJI Ronin (type 36)") && edit("MAC code").isShown)
        edit("Device name").setText("Bench two")
        edit("MAC code").setText("AA:BB:CC 1234")
        click("Save")
        // Save must write the name, the type and the MAC code to the box config, with the MAC text
        // stored under bt-gimbal-device.
        Host.turn(3_000) { box.config("info").getString("device_name") == "Bench two" }
        val info = box.config("info")
        assertEquals(listOf(36, "AA:BB:CC 1234"), listOf(info.getInt("app_type"), info.getString("bt-gimbal-device")))
    }

    @Test
    fun licenceShowsTheBoardIdAndItsQrCopiesItAndAnInstalledKeyStaysInvalid() {
        val activity = open("Licence")
        val box = box!!
        val boardId = box.config("license").getString("board_id")
        Host.turn(5_000) { shows(boardId) }
        // The QR code is the ImageView that holds a BitmapDrawable. A nonzero width shows that a
        // bitmap was drawn.
        val qr = (view<ImageView> { it.drawable is BitmapDrawable }.drawable as BitmapDrawable).bitmap
        assertTrue(qr.width > 0 && shows("license not valid") && shows("GoPro (type 6)"))

        click("Copy")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // The expected clip is the board id followed by id=6.
        assertEquals("$boardId id=6", clipboard.primaryClip!!.getItemAt(0).text)

        edit("License key").setText("KEY-1234")
        click("Install")
        // Install asks for confirmation first, and the positive button sends the key.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.turn(3_000) { box.config("license").getString("license") == "KEY-1234" }
        // An extra wait lets the app settle after the key is stored. The checks below then see
        // that the box kept license_valid at 0 and that the app state is false.
        Host.turn(2_000)
        assertEquals(0, box.config("license").getInt("license_valid"))
        assertEquals(false, activity.currentState.deviceLicenseValid)
        assertTrue(box.commands.any { it.contains("\"value\":\"KEY-1234\"") })
    }

    @Test
    fun copyWithoutABoardIdSaysSo() {
        val activity = open("Licence", withBox = false)
        click("Copy")
        // With no box the board id is empty, so the dialog says so and the clipboard stays
        // untouched.
        assertTrue(shows("empty board id"))
        assertNull(activity.getSystemService(ClipboardManager::class.java).primaryClip)
    }

    @Test
    fun rawChapterSendReachesTheBoxAndItsAnswerShows() {
        open("Wi-Fi")
        val command = view<EditText>()
        // The Wi-Fi section prefills the raw command for its own chapter.
        assertEquals("""{"cmd":"updateconfig","param":"wifi"}""", command.text.toString())
        command.setText("""{"cmd":"updateconfig","param":"wifi","wifi_ssid":"Bench net"}""")
        click("Send")
        // The answer is matched in its indented form, with a space after the colon unlike the sent
        // text, and only while it is visible.
        val answer = { Host.views(root).any { it is TextView && it.text.contains("\"wifi_ssid\": \"Bench net\"") && it.isShown } }
        Host.turn(3_000) { answer() }
        assertEquals("Bench net", box!!.config("wifi").getString("wifi_ssid"))
        assertTrue(answer())
        // Back leaves the chapter and shows the section list again.
        click("Back")
        assertTrue(shows("Info") && shows("Licence") && shows("System"))
    }
}
