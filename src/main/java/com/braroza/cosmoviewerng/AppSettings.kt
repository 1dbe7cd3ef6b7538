/*
 * Reads and writes app settings in a private SharedPreferences file, with one property per key
 * that has no cached field. Each getter reads the stored value again, or its default when the key
 * is absent, and each setter writes through apply(). The right-stick mode is stored once per
 * gamepad, under a key made of a fixed prefix plus the gamepad descriptor.
 */
package com.braroza.cosmoviewerng

import android.content.Context
import android.content.SharedPreferences

/**
 * Shared preferences store for app settings.
 */
internal class AppSettings(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("cosmoviewer_settings", Context.MODE_PRIVATE)

    var useTcpVideo: Boolean
        get() = prefs.getBoolean(KEY_USE_TCP_VIDEO, false)
        set(value) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a get right after this set already returns the new value.
            prefs.edit().putBoolean(KEY_USE_TCP_VIDEO, value).apply()
        }

    /**
     * This is the only boolean here that defaults to true when the key has never been written.
     */
    var autoDiscoveryEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_DISCOVERY, true)
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO_DISCOVERY, value).apply()
        }

    var directDiscoveryEnabled: Boolean
        get() = prefs.getBoolean(KEY_DIRECT_DISCOVERY, false)
        set(value) {
            prefs.edit().putBoolean(KEY_DIRECT_DISCOVERY, value).apply()
        }

    var directDiscoveryHost: String
        get() = prefs.getString(KEY_DIRECT_HOST, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_DIRECT_HOST, value).apply()
        }

    var showDebugOverlay: Boolean
        get() = prefs.getBoolean(KEY_SHOW_DEBUG_OVERLAY, false)
        set(value) {
            prefs.edit().putBoolean(KEY_SHOW_DEBUG_OVERLAY, value).apply()
        }

    var enableGamepad: Boolean
        get() = prefs.getBoolean(KEY_ENABLE_GAMEPAD, false)
        set(value) {
            prefs.edit().putBoolean(KEY_ENABLE_GAMEPAD, value).apply()
        }

    var selectedGamepadDescriptor: String
        get() = prefs.getString(KEY_SELECTED_GAMEPAD, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_SELECTED_GAMEPAD, value).apply()
        }

    /**
     * The key is the prefix joined to the descriptor, so the descriptor "abc" maps to
     * "gamepadRightStick:abc". A missing key passes null to fromPreference.
     */
    internal fun gamepadRightStickMode(descriptor: String): GamepadRightStickMode {
        return GamepadRightStickMode.fromPreference(
            prefs.getString("$KEY_GAMEPAD_RIGHT_STICK_PREFIX$descriptor", null)
        )
    }

    internal fun setGamepadRightStickMode(
        descriptor: String,
        mode: GamepadRightStickMode,
    ) {
        // An empty descriptor returns without writing, so nothing is stored under the bare prefix
        // key.
        if (descriptor.isEmpty()) {
            return
        }
        prefs.edit()
            .putString("$KEY_GAMEPAD_RIGHT_STICK_PREFIX$descriptor", mode.preferenceValue)
            .apply()
    }

    /**
     * These strings are the keys stored on disk, so renaming one makes previously saved values
     * unreadable under the new name.
     */
    companion object {
        private const val KEY_USE_TCP_VIDEO = "useTCPVideo"
        private const val KEY_AUTO_DISCOVERY = "autoDiscoveryEnabled"
        private const val KEY_DIRECT_DISCOVERY = "directDiscoveryEnabled"
        private const val KEY_DIRECT_HOST = "directDiscoveryHost"
        private const val KEY_SHOW_DEBUG_OVERLAY = "showDebugOverlay"
        private const val KEY_ENABLE_GAMEPAD = "enableGamepad"
        private const val KEY_SELECTED_GAMEPAD = "selectedGamepadDescriptor"
        private const val KEY_GAMEPAD_RIGHT_STICK_PREFIX = "gamepadRightStick:"
    }
}
