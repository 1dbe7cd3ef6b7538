/*
 * Formats a byte as two lowercase hex digits; the 0xFF mask turns byte -1 into ff.
 */
package com.braroza.cosmoviewerng

object HexByteFormatter: (Byte) -> CharSequence {
    override fun invoke(value: Byte) = "%02x".format(value.toInt() and 0xFF)
}
