/*
 * Lists the right-stick axis mappings a user can pick, each with a stored preference string and a
 * display title.
 */
package com.braroza.cosmoviewerng

/** User-selectable right-stick axis mapping. */
enum class GamepadRightStickMode(
    val preferenceValue: String,
    val title: String,
) {
    AUTOMATIC("auto", "Automatic"),
    Z_RZ("z_rz", "Z / RZ"),
    RX_RY("rx_ry", "RX / RY"),
    ;

    companion object {
        /**
         * Null or unrecognised strings fall back to AUTOMATIC.
         */
        fun fromPreference(value: String?): GamepadRightStickMode =
            entries.firstOrNull { it.preferenceValue == value } ?: AUTOMATIC
    }
}
