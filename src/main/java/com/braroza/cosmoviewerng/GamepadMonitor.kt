/*
 * Watches Android game controllers through the input manager, plus a polled RC2 control source,
 * and forwards the selected device's input as payloads to a destination through a transmitter. The
 * host's lifecycle and window setters and configure change gating flags, clear held input and
 * recompute output, so the transmitter receives a destination and payload only while isControlling
 * holds. Key and motion events pass through handleKey and handleMotion into GamepadState, and
 * inputChanged then pushes the new payload and schedules a throttled onChanged callback.
 * refreshDevices rebuilds the device list and picks the right-stick axes, and the text methods
 * render current values for a preview.
 */
package com.braroza.cosmoviewerng

import android.content.Context
import android.hardware.input.InputManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import java.util.Locale

class GamepadMonitor(
    context: Context,
    send: (GamepadDestination, ByteArray) -> Unit
) : InputManager.InputDeviceListener {
    private val inputManager = context.applicationContext.getSystemService(InputManager::class.java)
    /**
     * Device listener callbacks, RC2 polling and the throttled preview callback are all delivered
     * through this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val state = GamepadState()
    private val transmitter = GamepadTransmitter(send)
    private val rc2Client = Rc2GamepadClient()
    /**
     * Compared by reference in rc2Update, so only a new snapshot object from the client counts as
     * new data.
     */
    private var rc2Snapshot = Rc2GamepadSnapshot()
    private var rightStickAxes = GamepadStickAxes.Z_RZ
    private var rightStickMode = GamepadRightStickMode.AUTOMATIC
    /**
     * Motion ranges of the selected device that carry every joystick source bit; handleMotion
     * falls back to them, and the text methods list axes from them.
     */
    private var joystickRanges = emptyList<InputDevice.MotionRange>()
    /**
     * Filled only in preview mode, keyed by axis id.
     */
    private val rawAxes = linkedMapOf<Int, Float>()
    var onChanged: (() -> Unit)? = null
    var devices: List<GamepadDevice> = emptyList()
        private set
    var selectedDescriptor: String = ""
        private set
    var isEnabled: Boolean = false
        private set
    val isRc2Selected: Boolean
        get() = selectedDescriptor == Rc2Controls.DESCRIPTOR
    val rc2StatusText: String
        get() = "DJI RC2: ${rc2Snapshot.status}"
    /**
     * RC2 needs current controls, while other devices need a connected InputDevice; turning off
     * any one flag stops output at the next updateOutput.
     */
    val isControlling: Boolean
        get() = started &&
            foreground &&
            windowActive &&
            !navigationVisible &&
            !preview &&
            isEnabled &&
            (if (isRc2Selected) rc2Controls != null else inputDevice != null) &&
            destination != null
    /**
     * Null when nothing is selected or the selected descriptor is not among the current devices.
     */
    val selectedDevice: GamepadDevice?
        get() = devices.firstOrNull { it.descriptor == selectedDescriptor }
    private var started = false
    private var foreground = false
    private var windowActive = false
    private var navigationVisible = false
    private var preview = false
    private var destination: GamepadDestination? = null
    private var inputDevice: InputDevice? = null
    /**
     * Keeps at most one previewUpdate posted, so onChanged runs no more than once per 100 ms after
     * input changes.
     */
    private var previewUpdatePending = false
    private val previewUpdate = Runnable {
        previewUpdatePending = false
        onChanged?.invoke()
    }
    private var rc2Polling = false
    /**
     * Set only while enabled with RC2 selected; lastRc2Controls remembers the last controls object
     * seen, so the same object is not applied twice.
     */
    private var rc2Controls: Rc2Controls? = null
    private var lastRc2Controls: Rc2Controls? = null

    // Polls the RC2 client every 50 ms while polling is active.
    private val rc2Update = object : Runnable {
        override fun run() {
            if (rc2Polling) {
                val snapshot = rc2Client.snapshot
                // A repeated snapshot object means nothing changed, so neither output nor the
                // device list is touched.
                if (snapshot !== rc2Snapshot) {
                    val connectionChanged = snapshot.connected != rc2Snapshot.connected
                    rc2Snapshot = snapshot
                    // clearInput stores the client's current controls here, so controls held at
                    // the time of a clear stay ignored until the client publishes a new object.
                    if (snapshot.controls !== lastRc2Controls) {
                        lastRc2Controls = snapshot.controls
                        rc2Controls = snapshot.controls.takeIf { isEnabled && isRc2Selected }
                    }
                    // A connect or disconnect adds or removes the RC2 entry in devices.
                    if (connectionChanged) refreshDevices()
                    inputChanged()
                }
                // Checked again because a callback reached through refreshDevices may have stopped
                // polling and removed this runnable; reposting would undo that.
                if (rc2Polling) handler.postDelayed(this, 50L)
            }
        }
    }

    /**
     * Does nothing if already started; the listener is registered before the first refresh, so
     * later device changes are not missed.
     */
    fun start() {
        if (started) return
        started = true
        inputManager.registerInputDeviceListener(this, handler)
        refreshDevices()
    }

    /**
     * With started false, isControlling is false, so updateOutput sends a null destination and
     * payload and stops transmission.
     */
    fun stop() {
        if (!started) return
        started = false
        inputManager.unregisterInputDeviceListener(this)
        clearInput()
        rawAxes.clear()
        updateRc2Connection()
        updateOutput()
        handler.removeCallbacks(previewUpdate)
        previewUpdatePending = false
    }

    fun configure(
        enabled: Boolean,
        descriptor: String,
        rightStickMode: GamepadRightStickMode,
        preview: Boolean = false
    ) {
        // Repeated calls with unchanged settings return here, so they do not wipe held input.
        if (
            isEnabled == enabled &&
            selectedDescriptor == descriptor &&
            this.rightStickMode == rightStickMode &&
            this.preview == preview
        ) return
        // Stops output for the old selection before the flags change.
        transmitter.update(null, null)
        clearInput()
        rawAxes.clear()
        isEnabled = enabled
        selectedDescriptor = descriptor
        this.rightStickMode = rightStickMode
        this.preview = preview
        refreshDevices()
    }

    /**
     * Unlike the window and navigation setters, foreground also gates RC2 polling, so the
     * connection is re-evaluated here.
     */
    fun setForeground(value: Boolean) {
        if (foreground == value) return
        foreground = value
        clearInput()
        updateRc2Connection()
        updateOutput()
    }

    fun setWindowActive(value: Boolean) {
        if (windowActive == value) return
        windowActive = value
        clearInput()
        updateOutput()
    }

    fun setNavigationVisible(value: Boolean) {
        if (navigationVisible == value) return
        navigationVisible = value
        clearInput()
        updateOutput()
    }

    fun setDestination(value: GamepadDestination?) {
        if (destination == value) return
        destination = value
        clearInput()
        updateOutput()
    }

    /**
     * Keeps only non-virtual devices that report a gamepad or joystick source; RC2 is added as an
     * entry with no device id, and only while its snapshot is connected.
     */
    fun refreshDevices() {
        updateRc2Connection()
        val system = inputManager.inputDeviceIds.asList().mapNotNull { deviceId ->
            inputManager.getInputDevice(deviceId)
                ?.takeIf { device ->
                    !device.isVirtual &&
                        (
                            device.supportsSource(InputDevice.SOURCE_GAMEPAD) ||
                                device.supportsSource(InputDevice.SOURCE_JOYSTICK)
                        )
                }
                ?.let { GamepadDevice(it.descriptor, deviceId, it.name) }
        }
        val detected = if (rc2Snapshot.connected) {
            system + GamepadDevice(Rc2Controls.DESCRIPTOR, null, Rc2Controls.NAME)
        } else {
            system
        }
        // Sorted by case-insensitive name, then id; for two devices named "Pad" with ids 5 and 3,
        // id 3 comes first.
        devices = detected.sortedWith(compareBy({ it.name.lowercase() }, { it.deviceId }))
        // RC2 has no device id, so newDevice is null when RC2 is selected and isControlling relies
        // on rc2Controls instead.
        val newDevice = selectedDevice?.deviceId?.let { inputManager.getInputDevice(it) }
        // State is reset only when the device identity changes, so a plain refresh keeps buttons
        // that are held down.
        if (
            inputDevice?.id != newDevice?.id ||
            inputDevice?.descriptor != newDevice?.descriptor
        ) {
            transmitter.update(null, null)
            state.clear()
            rawAxes.clear()
        }
        inputDevice = newDevice
        joystickRanges = newDevice?.motionRanges.orEmpty()
            .filter { (it.source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK }
        // The choice depends on vendor, product, API level, the axes the device reports and the
        // configured mode; with no device it stays Z_RZ.
        rightStickAxes = newDevice
            ?.let { device ->
                GamepadStickAxes.select(
                    device.vendorId,
                    device.productId,
                    Build.VERSION.SDK_INT,
                    joystickRanges.mapTo(mutableSetOf()) { it.axis },
                    rightStickMode
                )
            }
            ?: GamepadStickAxes.Z_RZ
        updateOutput()
        onChanged?.invoke()
    }

    override fun onInputDeviceAdded(deviceId: Int) = refreshDevices()

    override fun onInputDeviceRemoved(deviceId: Int) = refreshDevices()

    /**
     * Held state is dropped only when the changed device is the current one; other devices just
     * trigger a refresh.
     */
    override fun onInputDeviceChanged(deviceId: Int) {
        if (inputDevice?.id == deviceId) {
            state.clear()
            rawAxes.clear()
        }
        refreshDevices()
    }

    /**
     * Returns true only for mapped buttons from the accepted device, leaving other keys to the
     * host.
     */
    fun handleKey(event: KeyEvent): Boolean {
        if (!accepts(event.deviceId)) return false
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) return false
        val button = when (event.keyCode) {
            KeyEvent.KEYCODE_BUTTON_A -> GamepadButton.A
            KeyEvent.KEYCODE_BUTTON_B -> GamepadButton.B
            KeyEvent.KEYCODE_BUTTON_X -> GamepadButton.X
            KeyEvent.KEYCODE_BUTTON_Y -> GamepadButton.Y
            KeyEvent.KEYCODE_DPAD_UP -> GamepadButton.UP
            KeyEvent.KEYCODE_DPAD_DOWN -> GamepadButton.DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> GamepadButton.LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> GamepadButton.RIGHT
            KeyEvent.KEYCODE_BUTTON_L1 -> GamepadButton.LEFT_SHOULDER
            KeyEvent.KEYCODE_BUTTON_R1 -> GamepadButton.RIGHT_SHOULDER
            KeyEvent.KEYCODE_BUTTON_L2 -> GamepadButton.LEFT_TRIGGER
            KeyEvent.KEYCODE_BUTTON_R2 -> GamepadButton.RIGHT_TRIGGER
            KeyEvent.KEYCODE_BUTTON_THUMBL -> GamepadButton.LEFT_STICK
            KeyEvent.KEYCODE_BUTTON_THUMBR -> GamepadButton.RIGHT_STICK
            KeyEvent.KEYCODE_BUTTON_START -> GamepadButton.MENU
            KeyEvent.KEYCODE_BUTTON_SELECT -> GamepadButton.OPTIONS
            KeyEvent.KEYCODE_BUTTON_MODE -> GamepadButton.HOME
            else -> return false
        }
        // Auto-repeats of a held button are skipped (repeatCount 1, 2, …), but ACTION_UP is always
        // applied, so a release is never lost.
        if (event.repeatCount == 0 || event.action == KeyEvent.ACTION_UP) {
            // A canceled key is recorded as released.
            state.setButton(button, event.action == KeyEvent.ACTION_DOWN && !event.isCanceled)
            inputChanged()
        }
        return true
    }

    fun handleMotion(event: MotionEvent): Boolean {
        if (!accepts(event.deviceId) || !event.isFromSource(InputDevice.SOURCE_JOYSTICK)) return false
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
            state.clear()
            rawAxes.clear()
            inputChanged()
            return true
        }
        // Any action other than cancel and move is left unhandled.
        if (event.actionMasked != MotionEvent.ACTION_MOVE) return false
        val device = inputDevice ?: return false
        // Tries each candidate axis in order, first by the event's source and then by the cached
        // ranges; for the left trigger, BRAKE is used only when LTRIGGER has no range.
        fun range(vararg axes: Int) = axes.asList().firstNotNullOfOrNull { axis ->
            device.getMotionRange(axis, event.source) ?: joystickRanges.firstOrNull { it.axis == axis }
        }
        // Axes without a range read as 0; the Y axes are inverted through the invert flag.
        fun stick(invert: Boolean, vararg axes: Int): Float {
            val axis = range(*axes) ?: return 0f
            return GamepadProtocol.stick(
                event.getAxisValue(axis.axis),
                axis.min,
                axis.max,
                axis.flat,
                invert
            )
        }
        fun trigger(vararg axes: Int): Float {
            val axis = range(*axes) ?: return 0f
            return GamepadProtocol.trigger(event.getAxisValue(axis.axis), axis.min, axis.max, axis.flat)
        }
        state.setMotion(
            floatArrayOf(
                stick(false, MotionEvent.AXIS_X),
                stick(true, MotionEvent.AXIS_Y),
                stick(false, rightStickAxes.x),
                stick(true, rightStickAxes.y)
            ),
            trigger(MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE),
            trigger(MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS),
            event.getAxisValue(MotionEvent.AXIS_HAT_X),
            event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        )
        // Raw values are recorded only for the preview's raw-axis view.
        if (preview) {
            joystickRanges.forEach { axis ->
                rawAxes[axis.axis] = event.getAxisValue(axis.axis)
            }
        }
        inputChanged()
        return true
    }

    /**
     * Does not check the window or navigation flags, so input keeps updating state while output is
     * gated off by isControlling.
     */
    private fun accepts(deviceId: Int) =
        started && foreground && isEnabled && inputDevice?.id == deviceId

    /**
     * Output is updated immediately, while the UI notification is coalesced into one call 100 ms
     * later.
     */
    private fun inputChanged() {
        updateOutput()
        if (onChanged != null && !previewUpdatePending) {
            previewUpdatePending = true
            handler.postDelayed(previewUpdate, 100L)
        }
    }

    /**
     * When not controlling, both destination and payload are null; an RC2 selection with no
     * controls also yields a null payload.
     */
    private fun updateOutput() {
        val controlling = isControlling
        val payload = when {
            !controlling -> null
            isRc2Selected -> rc2Controls?.payload()
            else -> state.payload()
        }
        transmitter.update(if (controlling) destination else null, payload)
    }

    /**
     * RC2 controls already held are marked as seen, so they are not reapplied until the client
     * sends new ones.
     */
    private fun clearInput() {
        state.clear()
        rc2Controls = null
        lastRc2Controls = rc2Client.snapshot.controls
    }

    private fun updateRc2Connection() {
        // Polling runs in preview even when the gamepad is disabled, so RC2 status can still be
        // shown.
        val shouldPoll = started && foreground && (preview || (isEnabled && isRc2Selected))
        if (shouldPoll == rc2Polling) return
        rc2Polling = shouldPoll
        if (shouldPoll) {
            rc2Client.start()
            handler.post(rc2Update)
        } else {
            handler.removeCallbacks(rc2Update)
            rc2Client.stop()
            rc2Snapshot = rc2Client.snapshot
            rc2Controls = null
            lastRc2Controls = null
            // Without polling the RC2 connection is unknown, so its entry is removed from the
            // device list.
            devices = devices.filterNot { it.descriptor == Rc2Controls.DESCRIPTOR }
        }
    }

    /**
     * The checks run in order: disabled, no selection, RC2, then a disconnected device, before
     * listing values.
     */
    fun valuesText(): String {
        if (!isEnabled) return "Gamepad input is disabled."
        if (selectedDescriptor.isEmpty()) return "No gamepad selected."
        if (isRc2Selected) return rc2Controls?.valuesText() ?: rc2StatusText
        if (inputDevice == null) return "Selected gamepad is disconnected."
        val buttons = state.buttons()
        val rows = listOf(
            "Left stick X" to state.axes[0],
            "Left stick Y" to state.axes[1],
            "Right stick X" to state.axes[2],
            "Right stick Y" to state.axes[3],
            "D-pad X" to buttons[GamepadButton.RIGHT.ordinal] -
                buttons[GamepadButton.LEFT.ordinal],
            "D-pad Y" to buttons[GamepadButton.UP.ordinal] -
                buttons[GamepadButton.DOWN.ordinal]
        ) + GamepadButton.entries
            .filterNot {
                it == GamepadButton.UP || it == GamepadButton.DOWN ||
                    it == GamepadButton.LEFT || it == GamepadButton.RIGHT
            }
            .map { it.title to buttons[it.ordinal] }
        // Right-stick axes that the device does not report are listed as a warning under the
        // values.
        val unavailable = listOf(rightStickAxes.x, rightStickAxes.y)
            .filterNot { axis -> joystickRanges.any { it.axis == axis } }
        val warning = if (unavailable.isEmpty()) {
            ""
        } else {
            "\n\nUnavailable axes: " + unavailable.joinToString { MotionEvent.axisToString(it).removePrefix("AXIS_") }
        }
        // Names are padded to 18 columns and values to 6 characters with 3 decimals; Locale.US
        // keeps the decimal point a dot.
        return rows.joinToString("\n") { "%-18s %6.3f".format(Locale.US, it.first, it.second) } + warning
    }

    fun rawAxesText(): String {
        // For RC2, shows the client's connection counters and raw control text instead of device
        // axes.
        if (isRc2Selected) {
            return buildString {
                append("127.0.0.1:40007")
                append('\n')
                append(rc2Snapshot.status)
                append("\nBytes: ")
                append(rc2Snapshot.bytes)
                append("\nPackets: ")
                append(rc2Snapshot.packets)
                append("\nKeepalive: RX ")
                append(rc2Snapshot.keepaliveRequests)
                append(" / TX ")
                append(rc2Snapshot.keepaliveReplies)
                append("\n\n")
                append(rc2Controls?.rawText() ?: "No current control data.")
            }
        }
        val device = inputDevice ?: return "No gamepad connected."
        val header = buildString {
            append(device.name)
            append("\nAndroid API ")
            append(Build.VERSION.SDK_INT)
            append('\n')
            append("VID:%04X PID:%04X".format(Locale.US, device.vendorId, device.productId))
            append("\nRight stick: ")
            append(MotionEvent.axisToString(rightStickAxes.x).removePrefix("AXIS_"))
            append(" / ")
            append(MotionEvent.axisToString(rightStickAxes.y).removePrefix("AXIS_"))
        }
        // Each axis appears once, in axis-id order; an axis with no recorded value shows 0.
        val axisText = joystickRanges.distinctBy { it.axis }
            .sortedBy { it.axis }
            .joinToString("\n") { range ->
                val name = MotionEvent.axisToString(range.axis).removePrefix("AXIS_")
                "%-9s %6.3f".format(Locale.US, name, rawAxes[range.axis] ?: 0f)
            }
        return "$header\n\n$axisText"
    }

    /**
     * The callback is cleared first, then stop sends the final null update before the transmitter
     * is closed.
     */
    fun close() {
        onChanged = null
        stop()
        transmitter.close()
    }
}
