/*
 * Turns a raw RC2 push payload into stick, wheel, button and mode-switch values, then renders them
 * as a gamepad payload, a labelled value list or a raw dump. decode builds the instance. Every
 * renderer works from the same flags and channels: axes() does the normalization and BUTTONS maps
 * flag bits to buttons and labels.
 */
package com.braroza.cosmoviewerng

import java.util.Locale

private const val MODE_AXIS_INDEX = 6

/**
 * DJI RC2 controls decoded from a 17-byte push payload:
 *  - bytes 0-3   little-endian flags; button bits and a 2-bit mode switch at bits 16-17
 *  - byte 4      auxiliary byte
 *  - 6 x uint16 little-endian analog channels at offsets 11, 9, 5, 7, 13, 15 (centered at 1024)
 */
data class Rc2Controls(val flags: Int, val auxiliary: Int, val channels: List<Int>) {

    /** 2-bit mode switch position taken from bits 16-17 of [flags]. */
    val mode: Int get() = (flags ushr 16) and 0b11

    /** Mode-switch gamepad axis value. */
    val modeAxis: Int get() = when (mode) {
        // Mode 0 gives the top of the uint16 range and 2 gives 1, while 1 and the otherwise unused
        // 3 both give the midpoint.
        0 -> 65535
        1 -> 32767
        2 -> 1
        else -> 32767
    }

    /** Channels normalized to -1..1. */
    fun axes(): FloatArray {
        // Each channel is offset from its 1024 center and divided by 660, so 1684 maps to 1.0,
        // 1354 to 0.5 and 364 to -1.0, and values beyond that are clamped.
        val values = channels.map { channel ->
            ((channel - 1024) / 660f).coerceIn(-1f, 1f)
        }
        return values.toFloatArray()
    }

    /**
     * With flags 0x00040000, only bit 18 (C1) reads as pressed.
     */
    fun pressed(bit: Int): Boolean = flags and (1 shl bit) != 0

    fun payload(): ByteArray {
        val buttons = FloatArray(GamepadButton.entries.size)
        for ((bit, button, _) in BUTTONS) {
            buttons[button.ordinal] = if (pressed(bit)) 1f else 0f
        }
        // A zero axis is appended to the six channel values, then bytes 20 and 21 of the built
        // payload are overwritten with modeAxis, low byte first.
        return GamepadProtocol.payload(axes() + 0f, buttons).also { payload ->
            payload[20] = (modeAxis and 0xFF).toByte()
            payload[21] = ((modeAxis ushr 8) and 0xFF).toByte()
        }
    }

    fun valuesText(): String {
        val sticks = AXIS_NAMES.mapIndexed { index, name ->
            "%-18s %6.3f".format(Locale.US, name, axes()[index])
        }
        val mode = "%-18s %6d".format(Locale.US, "Mode switch", modeAxis)
        val buttons = BUTTONS.map { (bit, _, name) ->
            "%-18s %6.3f".format(Locale.US, name, if (pressed(bit)) 1f else 0f)
        }
        return (sticks + mode + buttons).joinToString("\n")
    }

    fun rawText(): String = buildString {
        appendLine("Flags: %08X".format(Locale.US, flags))
        appendLine("Aux: %02X".format(Locale.US, auxiliary))
        // Shows each channel raw beside its offset from center, for example 1100 (+76).
        AXIS_NAMES.forEachIndexed { index, name ->
            appendLine("%-14s %4d (%+d)".format(Locale.US, name, channels[index], channels[index] - 1024))
        }
        appendLine("Mode switch (raw) $mode")
    }.trim()

    companion object {
        const val NAME = "DJI RC2 gamepad"
        const val DESCRIPTOR = "dji-rc2:127.0.0.1:40007"

        val AXIS_NAMES = listOf(
            "Left stick X",
            "Left stick Y",
            "Right stick X",
            "Right stick Y",
            "Left wheel",
            "Right wheel",
        )

        private val BUTTONS = listOf(
            Triple(4, GamepadButton.OPTIONS, "Pause (Options)"),
            Triple(5, GamepadButton.HOME, "RTH (Home)"),
            Triple(6, GamepadButton.A, "Photo (A)"),
            Triple(8, GamepadButton.B, "Record (B)"),
            Triple(18, GamepadButton.LEFT_SHOULDER, "C1 (L1)"),
            Triple(19, GamepadButton.RIGHT_SHOULDER, "C2 (R1)"),
            Triple(20, GamepadButton.X, "C3 (X)"),
        )

        /** Returns null if payload is shorter than 17 bytes. */
        fun decode(payload: ByteArray): Rc2Controls? {
            // Offset 15 reads bytes 15 and 16, so 17 bytes is the minimum.
            if (payload.size < 17) return null
            var flags = 0
            // Combines bytes 0-3 little-endian, so 10 00 01 00 gives flags 0x00010010.
            for (i in 0..3) flags = flags or ((payload[i].toInt() and 0xFF) shl (8 * i))
            val channels = listOf(11, 9, 5, 7, 13, 15).map { index ->
                (payload[index].toInt() and 0xFF) or ((payload[index + 1].toInt() and 0xFF) shl 8)
            }
            return Rc2Controls(flags, payload[4].toInt() and 0xFF, channels)
        }
    }
}
