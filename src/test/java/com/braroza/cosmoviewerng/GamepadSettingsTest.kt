/*
 * Runs MainActivity under Robolectric against a FakeBox on UDP port 5263 to check the settings
 * dialog and gamepad input. Each test starts through launch, which keeps the controller so
 * tearDown can pause, stop and destroy the activity before the box is closed. connect then waits
 * for discovery to list the box and for a Connected status. The gamepad tests read the frames the
 * box recorded through framesWith and look at bit 0 of byte 4, which is sent for button A.
 */
package com.braroza.cosmoviewerng

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.util.ReflectionHelpers
import stubs.FakeBox
import stubs.Host
import stubs.Rc2Service

@RunWith(RobolectricTestRunner::class)
class GamepadSettingsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own box, closed in tearDown.
     */
    private val box = FakeBox(udpPort = 5263, name = "Pad box").start()
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        box.close()
    }

    private fun launch(settings: AppSettings.() -> Unit): MainActivity =
        Host.launch("127.0.0.1:5263", settings).also { controller = it }.get()

    private fun MainActivity.connect() {
        Host.turn(3_000) { currentState.devices.isNotEmpty() }
        // single fails if discovery listed more than one device.
        discovery.connect(currentState.devices.single())
        Host.turn(3_000) { currentState.lastStatusText.startsWith("Connected") }
    }

    /**
     * toList copies the frames recorded so far, so the filter runs over a fixed list.
     */
    private fun framesWith(test: (ByteArray) -> Boolean) = box.gamepadFrames.toList().filter(test)

    @Test
    fun savingTheSettingsDialogChangesWhatTheNextSearchDoes() {
        // With both discovery modes off and no host, the activity reports Discovery disabled. Any
        // device found afterwards can only come from what the dialog saved.
        val activity = launch {
            directDiscoveryEnabled = false
            autoDiscoveryEnabled = false
            directDiscoveryHost = ""
        }
        Host.turn(1_500) { activity.currentState.lastStatusText == "Discovery disabled" }
        Host.viewWithText(activity.window.decorView, "Settings")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        Host.viewWithText(dialog, "Direct discovery")!!.performClick()
        Host.views(dialog).filterIsInstance<EditText>().single().setText("127.0.0.1:5263")
        Host.viewWithText(dialog, "Save")!!.performClick()
        // A fresh AppSettings shows that the value was stored, not just held by the dialog.
        assertTrue(AppSettings(activity).directDiscoveryEnabled)
        Host.turn(3_000) { activity.currentState.devices.isNotEmpty() }
        assertEquals("Pad box", activity.currentState.devices.single().name)
    }

    @Test
    fun gamepadButtonReachesTheBoxAndFocusLossSendsTheNeutralFrame() {
        val pad = ShadowInputDevice.makeInputDeviceNamed("Test pad")
        // Id 7 matches the device id passed to the KeyEvent below, and the descriptor matches the
        // selected gamepad. Together they make the key count as coming from the chosen pad.
        ReflectionHelpers.setField(pad, "mId", 7)
        ReflectionHelpers.setField(pad, "mDescriptor", "test-pad")
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD)
        val inputManager = RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE) as InputManager
        shadowOf(inputManager).addInputDevice(pad)
        val activity = launch {
            enableGamepad = true
            selectedGamepadDescriptor = "test-pad"
        }
        activity.connect()
        val down = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD)
        assertTrue(activity.dispatchKeyEvent(down))
        // At least three frames with button A set show that the press keeps being sent while held.
        // The assertion that follows fails here if those frames never came.
        Host.turn(1_000) { framesWith { it[4].toInt() and 1 == 1 }.size >= 3 }
        assertTrue(framesWith { it[4].toInt() and 1 == 1 }.size >= 3)
        // Arrays are compared as lists because ByteArray equality is by reference.
        activity.onWindowFocusChanged(false)
        val neutral = GamepadProtocol.neutral(4, GamepadButton.entries.size).toList()
        Host.turn(1_000) { box.gamepadFrames.last().toList() == neutral }
        assertEquals(neutral, box.gamepadFrames.last().toList())
    }

    @Test
    fun rc2EntryAppearsAndItsControlsReachTheBox() {
        // use closes the RC2 service even when an assertion fails.
        Rc2Service().start().use { rc2 ->
            rc2.flags = 1 shl 6 // Photo, sent as button A
            val activity = launch {
                enableGamepad = true
                selectedGamepadDescriptor = "dji-rc2:127.0.0.1:40007"
            }
            activity.connect()
            // Waits until the RC2 Photo flag reaches the box as button A and the service has
            // counted a good reply.
            Host.turn(3_000) { framesWith { it[4].toInt() and 1 == 1 }.isNotEmpty() && rc2.goodReplies > 0 }
            assertTrue(activity.gamepadMonitor.devices.any { it.name == "DJI RC2 gamepad" })
            assertTrue(framesWith { it[4].toInt() and 1 == 1 }.isNotEmpty())
            assertTrue(rc2.goodReplies > 0)
        }
    }
}
