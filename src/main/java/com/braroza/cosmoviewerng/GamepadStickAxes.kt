package com.braroza.cosmoviewerng

import android.os.Build
import android.view.MotionEvent

/** Android axes used for the right stick. */
data class GamepadStickAxes(val x: Int, val y: Int) {
    companion object {
        val Z_RZ = GamepadStickAxes(MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ)
        val RX_RY = GamepadStickAxes(MotionEvent.AXIS_RX, MotionEvent.AXIS_RY)

        fun select(
            vendorId: Int,
            productId: Int,
            androidApi: Int,
            axes: Set<Int>,
            mode: GamepadRightStickMode = GamepadRightStickMode.AUTOMATIC,
        ): GamepadStickAxes {
            // An explicit mode overrides all device detection.
            when (mode) {
                GamepadRightStickMode.RX_RY -> return RX_RY
                GamepadRightStickMode.Z_RZ -> return Z_RZ
                GamepadRightStickMode.AUTOMATIC -> Unit
            }

            val hasRxRy = MotionEvent.AXIS_RX in axes && MotionEvent.AXIS_RY in axes
            val hasZRz = MotionEvent.AXIS_Z in axes && MotionEvent.AXIS_RZ in axes
            // For these Sony controllers on Android 12 and later, prefer RX/RY even when Z/RZ
            // is also reported, as long as none of the extended trigger axes are present.
            val sonyPrefersRxRy = vendorId == 0x054C && productId in setOf(0x0CE6, 0x0DF2) &&
                androidApi >= Build.VERSION_CODES.S &&
                MotionEvent.AXIS_LTRIGGER !in axes && MotionEvent.AXIS_RTRIGGER !in axes &&
                MotionEvent.AXIS_BRAKE !in axes && MotionEvent.AXIS_GAS !in axes
            // RX/RY wins only when both are reported and either Z/RZ is incomplete or the device
            // rule above applies.
            if (hasRxRy && (!hasZRz || sonyPrefersRxRy)) return RX_RY

            // Each axis falls back on its own, so a mixed pair such as Z with RY is possible.
            return GamepadStickAxes(
                x = if (MotionEvent.AXIS_Z in axes) MotionEvent.AXIS_Z else MotionEvent.AXIS_RX,
                y = if (MotionEvent.AXIS_RZ in axes) MotionEvent.AXIS_RZ else MotionEvent.AXIS_RY,
            )
        }
    }
}
