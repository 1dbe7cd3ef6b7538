/*
 * Recognizes one fixed 15-byte request frame and builds its reply, sealed with two checksums from
 * crc.
 */
package com.braroza.cosmoviewerng

/** Minimal DUML tooling needed to answer the RC2's keepalive request. */
internal object Rc2Duml {
    fun keepaliveReply(frame: ByteArray, length: Int): ByteArray? {
        // Any length or fixed-byte mismatch yields null.
        if (length != 15 || frame[4] != 0x28.toByte() || frame[5] != 0x02.toByte() ||
            frame[8] != 0x40.toByte() || frame[9] != 0x00.toByte() || frame[10] != 0x88.toByte() ||
            frame[11] != 0x19.toByte() || frame[12] != 0x00.toByte()
        ) return null
        val reply = byteArrayOf(
            0x55, 0x12, 0x04, 0x00, 0x02, 0x28, frame[6], frame[7], 0x80.toByte(),
            0x00, 0x88.toByte(), 0x1A, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        )
        // Byte 3 gets the low byte of a CRC over the first three bytes, and bytes 16-17 get a CRC
        // over the first sixteen bytes, low byte first.
        reply[3] = crc(reply, 3, 0x0077, 0x0000008C).toByte()
        val checksum = crc(reply, 16, 0x3692, 0x00008408)
        reply[16] = checksum.toByte()
        reply[17] = (checksum ushr 8).toByte()
        return byteArrayOf(0x55, 0xCC.toByte(), 'I'.code.toByte(), 'W'.code.toByte(), 0x12, 0x00, 0x00, 0x00) + reply
    }

    /**
     * Works LSB-first over bytes from index 0, shifting right and XORing in the polynomial when
     * the dropped bit is 1. The result is unmasked.
     */
    fun crc(bytes: ByteArray, length: Int, seed: Int, polynomial: Int): Int {
        var crc = seed
        repeat(length) {
            crc = crc xor (bytes[it].toInt() and 0xFF)
            repeat(8) {
                crc = (if ((crc and 1) != 0) polynomial else 0) xor (crc ushr 1)
            }
        }
        return crc
    }
}
