/*
 * Holds the latest controller input and turns it into a protocol frame. setButton and setMotion
 * record input, buttons() merges the analogue triggers and hat directions into the button values,
 * and payload() encodes the four axes together with those merged buttons.
 */
package com.braroza.cosmoviewerng

import kotlin.math.max

/** Controller state that folds the analogue triggers and hat axes into the button values. */
internal class GamepadState {
    val axes = FloatArray(4)
    private val keys = FloatArray(GamepadButton.entries.size)
    private var leftTrigger = 0f
    private var rightTrigger = 0f
    private var hatX = 0f
    private var hatY = 0f

    fun setButton(button: GamepadButton, pressed: Boolean) {
        keys[button.ordinal] = if (pressed) 1f else 0f
    }

    fun setMotion(sticks: FloatArray, leftTrigger: Float, rightTrigger: Float, hatX: Float, hatY: Float) {
        // Copies at most four stick values; a shorter array leaves the remaining axes at their
        // previous values.
        sticks.copyInto(axes, endIndex = sticks.size.coerceAtMost(axes.size))
        this.leftTrigger = leftTrigger
        this.rightTrigger = rightTrigger
        this.hatX = hatX
        this.hatY = hatY
    }

    /**
     * Works on a copy so the stored key presses stay unchanged, and max keeps a digital press at 1
     * even when the analogue value is lower. For example, hatY of -1 turns UP on, while hatY of
     * 0.3 leaves UP as the key state had it.
     */
    fun buttons(): FloatArray = keys.copyOf().also { state ->
        state[GamepadButton.LEFT_TRIGGER.ordinal] = max(state[GamepadButton.LEFT_TRIGGER.ordinal], leftTrigger)
        state[GamepadButton.RIGHT_TRIGGER.ordinal] = max(state[GamepadButton.RIGHT_TRIGGER.ordinal], rightTrigger)
        state[GamepadButton.UP.ordinal] = max(state[GamepadButton.UP.ordinal], if (hatY < -0.5f) 1f else 0f)
        state[GamepadButton.DOWN.ordinal] = max(state[GamepadButton.DOWN.ordinal], if (hatY > 0.5f) 1f else 0f)
        state[GamepadButton.LEFT.ordinal] = max(state[GamepadButton.LEFT.ordinal], if (hatX < -0.5f) 1f else 0f)
        state[GamepadButton.RIGHT.ordinal] = max(state[GamepadButton.RIGHT.ordinal], if (hatX > 0.5f) 1f else 0f)
    }

    fun clear() {
        axes.fill(0f)
        keys.fill(0f)
        leftTrigger = 0f
        rightTrigger = 0f
        hatX = 0f
        hatY = 0f
    }

    fun payload() = GamepadProtocol.payload(axes, buttons())
}
