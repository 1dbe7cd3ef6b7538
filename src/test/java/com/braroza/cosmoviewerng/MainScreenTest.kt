/*
 * Tests MainActivity's device list and connection against a FakeBox started by launch, which
 * defaults to UDP port 5262 and points the direct host at it. connect taps the listed box and
 * waits until the codec, the camera state and a Connected status are all set; the video, button
 * and overlay tests start from that point. click asserts that performClick reached a listener, and
 * shows looks for text anywhere in the window. tearDown shuts the activity down before it closes
 * the box.
 */
package com.braroza.cosmoviewerng

import android.content.Intent
import android.view.View
import java.net.NetworkInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.FakeBox
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private var box: FakeBox? = null
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        box?.close()
    }

    private fun launch(port: Int = 5262, host: String = "127.0.0.1:$port", settings: AppSettings.() -> Unit = {}): MainActivity {
        // Each launch starts a new box. App type 6 is what the list later shows as GoPro.
        box = FakeBox(udpPort = port, name = "Bench box", appType = 6, flags = 2).start()
        return Host.launch(host, settings).also { controller = it }.get()
    }

    private fun MainActivity.click(text: String) =
        assertTrue(text, Host.viewWithText(window.decorView, text)!!.let { (if (it.isClickable) it else it.parent as View).performClick() })

    private fun MainActivity.shows(text: String) = Host.viewWithText(window.decorView, text) != null

    private fun MainActivity.connect() {
        Host.turn(3_000) { currentState.devices.isNotEmpty() }
        click("Bench box")
        Host.turn(5_000) {
            currentState.codecName != null && currentState.deviceCameraConnected != null && currentState.lastStatusText.startsWith("Connected")
        }
    }

    @Test
    fun listShowsTheFoundBoxWithItsFlags() {
        val activity = launch()
        Host.turn(3_000) { activity.shows("Bench box") }
        val device = activity.currentState.devices.single()
        // The device id is the box's host and UDP port.
        assertEquals("127.0.0.1:5262" to "GoPro", device.id to device.applicationName)
        assertTrue(activity.shows("127.0.0.1:5262  ·  GoPro"))
        assertTrue(activity.shows("Not licensed") && activity.shows("Board supported"))
    }

    @Test
    fun tapConnectsAndVideoReachesTheDecoderThenDisconnectReturnsToTheList() {
        val activity = launch()
        activity.connect()
        val state = activity.currentState
        assertEquals("H.264", state.codecName)
        assertEquals("Connected to 127.0.0.1:5262", state.lastStatusText)
        // In order: camera connected, licence not valid, board supported.
        assertEquals(Triple(true, false, true), Triple(state.deviceCameraConnected, state.deviceLicenseValid, state.deviceBoardSupported))
        assertTrue(activity.shows("Camera connected") && activity.shows("Not licensed"))
        // Connecting asks the box for a keyframe.
        assertTrue(box!!.commands.any { it.contains("need_keyframe") })

        activity.click("Disconnect")
        // Disconnect clears both the connected device and the codec, and the list with the box
        // shows again.
        Host.turn(2_000) { activity.currentState.connectedDevice == null && activity.currentState.codecName == null }
        assertNull(activity.currentState.connectedDevice)
        assertNull(activity.currentState.deviceCameraConnected)
        assertNull(activity.currentState.codecName)
        assertTrue(activity.shows("Bench box"))
    }

    @Test
    fun withoutUdpVideoItWaitsThenFallsBackToTcpAndDisconnectsWhenTheBoxFallsSilent() {
        val activity = launch()
        // With UDP video off, the screen should first show its waiting overlay. It should then get
        // H.264 once it has switched to TCP, which the diagnostics text confirms.
        box!!.udpVideo = false
        Host.turn(3_000) { activity.currentState.devices.isNotEmpty() }
        activity.click("Bench box")
        Host.turn(4_000) { activity.currentState.shouldShowWaitingOverlay }
        assertTrue(activity.shows("Waiting for video..."))
        Host.turn(8_000) { activity.currentState.codecName != null }
        assertEquals("H.264", activity.currentState.codecName)
        assertTrue(activity.currentState.streamDiagnosticsText, activity.discovery.diagnosticsText().startsWith("TCP"))
        // Closing the box silences it, and the activity is expected to drop the connection within
        // the wait.
        box!!.close()
        Host.turn(6_000) { activity.currentState.connectedDevice == null }
        assertNull(activity.currentState.connectedDevice)
    }

    @Test
    fun videoBeforeTheSurfaceAsksForFewKeyframesAndShowsOnceTheSurfaceComes() {
        val activity = launch()
        // With no surface the video cannot show, but the box may be asked for a keyframe only one
        // to four times in two seconds.
        Host.detachSurface(activity)
        Host.turn(3_000) { activity.currentState.devices.isNotEmpty() }
        activity.click("Bench box")
        Host.turn(2_000)
        val requests = box!!.commands.count { it.contains("need_keyframe") }
        assertTrue("$requests keyframe requests", requests in 1..4)
        Host.attachSurface(activity)
        Host.turn(3_000) { activity.currentState.codecName != null }
        assertEquals("H.264", activity.currentState.codecName)
    }

    @Test
    fun webAndBluetoothButtonsOpenTheirScreens() {
        val activity = launch()
        activity.connect()
        activity.click("Web")
        val intent = shadowOf(activity).nextStartedActivity
        // The web address is the box host without its port.
        assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1/", intent.action to intent.dataString)
        activity.click("Bluetooth")
        // The Bluetooth button opens DeviceManagementActivity.
        assertEquals(DeviceManagementActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun debugOverlayShowsTheFigures() {
        val activity = launch { showDebugOverlay = true }
        activity.connect()
        // CPU usage appears only after a first measurement, so the test waits for it before
        // reading the overlay text, which starts with the codec name.
        Host.turn(2_500) { activity.currentState.appCpuUsagePercent != null }
        val overlay = Host.views(activity.window.decorView)
            .filterIsInstance<android.widget.TextView>().first { it.text.startsWith("H.264") }.text.toString()
        assertTrue(overlay, overlay.contains("fps") && overlay.contains("Mbps") && overlay.contains("CPU"))
        assertTrue(overlay, overlay.contains("UDP  udp:") && overlay.contains("thr "))
    }

    @Test
    fun wrongDirectHostShowsTheInvalidAddressStatus() {
        // A port that is not a number makes the direct host invalid. Auto discovery is off, so no
        // other search changes the status.
        val activity = launch(host = "127.0.0.1:port") { autoDiscoveryEnabled = false }
        val errors = mutableListOf<String?>()
        // Wraps the listener to record the error of every state before passing the state on. The
        // error is cleared again almost at once, so the final state no longer holds it.
        val show = activity.discovery.onStateChanged!!
        activity.discovery.onStateChanged = { errors.add(it.errorMessage); show(it) }
        activity.click("Refresh")
        val invalid = "Invalid device host: 127.0.0.1:port"
        // The error shows only for a moment: the pass's "Discovery disabled" clears it.
        Host.turn(3_000) { invalid in errors && activity.currentState.errorMessage == null && activity.currentState.lastStatusText == "Discovery disabled" }
        assertTrue(errors.toString(), invalid in errors)
        assertEquals("Discovery disabled", activity.currentState.lastStatusText)
        assertTrue(activity.currentState.devices.isEmpty())
    }

    @Test
    fun autoDiscoveryFindsTheBoxOnLoopbackAndForgetsItAfterFiveSeconds() {
        // Runs inside the loopback-only namespace of the README's test command: no broadcast leaves the machine.
        assertTrue(NetworkInterface.getNetworkInterfaces().toList().all { it.isLoopback || !it.isUp })
        // With direct discovery off, the box on port 5252 can only be found by auto discovery.
        val activity = launch(port = 5252) { directDiscoveryEnabled = false }
        Host.turn(3_000) { activity.currentState.devices.isNotEmpty() }
        assertEquals("127.0.0.1:5252", activity.currentState.devices.single().id)
        // Once closed, the box stops answering, and the list is expected to drop it and show No
        // devices found.
        box!!.close()
        Host.turn(8_000) { activity.currentState.devices.isEmpty() }
        assertTrue(activity.shows("No devices found"))
    }
}
