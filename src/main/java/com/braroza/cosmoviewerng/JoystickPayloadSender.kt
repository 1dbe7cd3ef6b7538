/*
 * Adapts the device discovery service into a function value that forwards each gamepad destination
 * and byte payload unchanged to sendJoystickPayload.
 */
package com.braroza.cosmoviewerng

internal class JoystickPayloadSender(
    private val service: DeviceDiscoveryService
) : ((GamepadDestination, ByteArray) -> Unit) {
    override fun invoke(destination: GamepadDestination, payload: ByteArray) {
        service.sendJoystickPayload(destination, payload)
    }
}
