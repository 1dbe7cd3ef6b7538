/*
 * Describes an input device by descriptor, optional numeric id and name; equality compares all
 * three.
 */
package com.braroza.cosmoviewerng

data class GamepadDevice(
    val descriptor: String,
    val deviceId: Int?,
    val name: String,
)
