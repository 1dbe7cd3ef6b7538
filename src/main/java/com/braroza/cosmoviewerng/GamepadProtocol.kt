package com.braroza.cosmoviewerng

import kotlin.math.abs

/** Builds the fixed 40-byte frame: two header bytes, axis and button counts, 32 button bits, and up to 16 little-endian axes. */
internal object GamepadProtocol {
    const val INTERVAL_MS = 50L

    fun payload(axes: FloatArray, buttons: FloatArray): ByteArray {
        val axisCount = axes.size.coerceAtMost(16)
        val buttonCount = buttons.size.coerceAtMost(32)
        // A button counts as pressed above 0.5. The count is capped at 32 so every index fits a
        // bit of the Int.
        val bits = (0 until buttonCount).fold(0) { bits, index ->
            if (buttons[index] > 0.5f) bits or (1 shl index) else bits
        }
        return ByteArray(40).apply {
            this[0] = 5
            this[1] = 22
            this[2] = axisCount.toByte()
            this[3] = buttonCount.toByte()
            // Bytes 4..7 hold the bits low byte first. ushr keeps bit 31 from spreading into lower
            // bytes.
            for (byte in 0..3) this[4 + byte] = (bits ushr (byte * 8)).toByte()
            for (axis in 0 until axisCount) {
                // Non-finite values send as centre. -1 maps to 0, 0 to 32767 and 1 to 65534; for
                // example 0.5 gives 49150.5, which truncates to 49150. Each axis is written low
                // byte first.
                val value = ((axes[axis].takeIf(Float::isFinite)?.coerceIn(-1f, 1f) ?: 0f) * 32767f + 32767f)
                    .toInt().coerceIn(0, 65535)
                this[8 + axis * 2] = value.toByte()
                this[8 + axis * 2 + 1] = (value ushr 8).toByte()
            }
        }
    }

    /** Zero axes and clear all buttons, sized by the given counts. */
    fun neutral(
        axisCount: Int = 4,
        buttonCount: Int = GamepadButton.entries.size,
    ) = payload(FloatArray(axisCount.coerceIn(0, 16)), FloatArray(buttonCount.coerceIn(0, 32)))

    /** Maps one driver range to a signed -1..1 axis; offsets from the centre within the dead zone read as zero. */
    fun stick(value: Float, min: Float, max: Float, flat: Float, inverted: Boolean = false): Float {
        if (!value.isFinite() || max <= min) return 0f
        val centre = (min + max) / 2f
        // The dead zone is measured from the centre. A negative flat counts as zero.
        if (abs(value - centre) <= flat.coerceAtLeast(0f)) return 0f
        val normalised = ((value - centre) / ((max - min) / 2f)).coerceIn(-1f, 1f)
        return if (inverted) -normalised else normalised
    }

    /** Normalises an analogue trigger to 0...1; values inside its dead zone are treated as released. */
    fun trigger(value: Float, min: Float, max: Float, flat: Float): Float {
        // Here the dead zone is measured from min, not from the centre.
        if (!value.isFinite() || max <= min || value - min <= flat.coerceAtLeast(0f)) return 0f
        return ((value - min) / (max - min)).coerceIn(0f, 1f)
    }
}
