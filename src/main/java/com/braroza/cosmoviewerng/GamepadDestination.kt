/*
 * Network endpoint plus a numeric session; data-class equality compares all three fields.
 */
package com.braroza.cosmoviewerng

data class GamepadDestination(
    val host: String,
    val port: Int,
    val session: Long,
)
