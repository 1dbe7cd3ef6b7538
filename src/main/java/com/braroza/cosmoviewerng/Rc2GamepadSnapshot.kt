/*
 * Immutable record of gamepad link state, latest controls and traffic counters; defaults describe
 * a stopped, disconnected link.
 */
package com.braroza.cosmoviewerng

data class Rc2GamepadSnapshot(
    val connected: Boolean = false,
    val status: String = "Stopped",
    val controls: Rc2Controls? = null,
    val bytes: Long = 0,
    val packets: Long = 0,
    val keepaliveRequests: Long = 0,
    val keepaliveReplies: Long = 0,
    val controlsReceivedNs: Long = 0,
)
