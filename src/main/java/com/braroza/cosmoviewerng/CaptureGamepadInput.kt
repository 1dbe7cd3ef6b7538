/*
 * A callable that always returns false, reporting gamepad input as never captured.
 */
package com.braroza.cosmoviewerng

object CaptureGamepadInput : () -> Boolean
{
	override fun invoke(): Boolean { return false }
}
