/*
 * Reassembles a byte stream in two layers. The outer layer is envelopes that start with 0x55 0xCC
 * and have an 8-byte header. Inside envelopes of type 0x30 the parser looks for DUML frames and
 * checks their header and frame CRCs. State is kept across feed calls, so input may arrive in
 * chunks of any size. Frames with bytes 6 0xAE at offsets 9–10 go to onControls when
 * Rc2Controls.decode accepts them, and frames that Rc2Duml.keepaliveReply answers go to
 * onKeepaliveReply, both synchronously inside feed.
 */
package com.braroza.cosmoviewerng

class Rc2GamepadParser(
    private val onKeepaliveReply: (ByteArray) -> Unit = {},
    private val onControls: (Rc2Controls) -> Unit,
) {
    // Sized for the largest envelope: 8 header bytes plus a 16-bit payload length.
    private val envelope = ByteArray(8 + 0xffff)
    private var envelopeUsed = 0
    private var envelopeLength = 8
    // DUML lengths are masked to 10 bits, so any frame fits, and bytes are appended only while the
    // buffer holds less than a full frame.
    private val duml = ByteArray(1_023)
    private var dumlUsed = 0

    var controlPackets = 0L
        private set
    var keepaliveRequests = 0L
        private set

    fun feed(bytes: ByteArray, length: Int = bytes.size) {
        require(length in 0..bytes.size)
        var offset = 0
        while (offset < length) {
            // Envelope starts with the sync bytes 0x55 0xCC.
            if (envelopeUsed < 2) {
                val value = bytes[offset++]
                if (envelopeUsed == 0) {
                    if (value == 0x55.toByte()) envelope[envelopeUsed++] = value
                } else if (value == 0xcc.toByte()) {
                    envelope[envelopeUsed++] = value
                } else {
                    // A repeated 0x55 may itself begin the sync, so it is kept as the first byte.
                    envelopeUsed = if (value == 0x55.toByte()) 1 else 0
                }
                continue
            }

            // Fill the 8-byte header first, then the rest up to the declared length; for example,
            // length bytes 0x10 0x00 give an envelopeLength of 24.
            val expected = if (envelopeUsed < 8) 8 else envelopeLength
            val count = minOf(expected - envelopeUsed, length - offset)
            bytes.copyInto(
                destination = envelope,
                destinationOffset = envelopeUsed,
                startIndex = offset,
                endIndex = offset + count,
            )
            envelopeUsed += count
            offset += count

            // 8-byte header carries the payload length at offset 4; type 0x30 holds DUML data.
            if (envelopeUsed >= 8) {
                envelopeLength = 8 + envelope.le16(4)
                // A zero payload length completes the envelope as soon as the header is in.
                if (envelopeUsed == envelopeLength) {
                    if (envelope[2] == 0x30.toByte()) feedDuml(envelope, 8, envelopeLength)
                    envelopeUsed = 0
                    envelopeLength = 8
                }
            }
        }
    }

    private fun feedDuml(data: ByteArray, start: Int, end: Int) {
        var offset = start
        while (offset < end) {
            duml[dumlUsed++] = data[offset++]
            // Any rejection drops one byte and rescans from the next 0x55, so corruption costs a
            // resync rather than the stream.
            while (dumlUsed > 0) {
                if (duml[0] != 0x55.toByte()) {
                    discardDuml(1)
                    continue
                }
                if (dumlUsed < 4) break

                // Validate the frame header: version, minimum length and header checksum.
                val length = duml.le16(1) and 1_023
                val flags = duml[2].toInt() and 0xff
                if ((flags ushr 2) != 1 ||
                    length < 13 ||
                    duml[3].toInt() and 0xff !=
                    Rc2Duml.crc(duml, 3, 0x0077, 0x008C)
                ) {
                    discardDuml(1)
                    continue
                }
                if (dumlUsed < length) break
                // Frame checksum is stored in the last two bytes.
                if (Rc2Duml.crc(duml, length - 2, 0x3692, 0x8408) !=
                    duml.le16(length - 2)
                ) {
                    discardDuml(1)
                    continue
                }

                if (duml[9] == 6.toByte() &&
                    duml[10] == 0xae.toByte() &&
                    duml[8].toInt() and 7 == 0
                ) {
                    // The payload lies between the 11-byte header and the 2-byte CRC; a null
                    // decode is neither counted nor reported.
                    Rc2Controls.decode(duml.copyOfRange(11, length - 2))?.let {
                        controlPackets++
                        onControls(it)
                    }
                }
                Rc2Duml.keepaliveReply(duml, length)?.let {
                    keepaliveRequests++
                    onKeepaliveReply(it)
                }
                discardDuml(length)
            }
        }
    }

    private fun discardDuml(count: Int) {
        duml.copyInto(duml, destinationOffset = 0, startIndex = count, endIndex = dumlUsed)
        dumlUsed -= count
    }

    private fun ByteArray.le16(offset: Int): Int =
        this[offset].toInt() and 0xff or ((this[offset + 1].toInt() and 0xff) shl 8)
}
