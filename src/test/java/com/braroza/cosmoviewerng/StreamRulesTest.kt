/*
 * Tests three stream readers and writers by feeding them hand-built input and checking only what
 * comes out. TcpVideoClient reads from a loopback ServerSocket that sends it a split, padded and
 * mixed packet stream. Rc2GamepadParser gets frames built by duml inside an envelope, one with a
 * spoiled byte and one split across two feed calls. GamepadTransmitter sends through a lambda that
 * records each destination and payload. The waits poll against deadlines because the client and
 * the transmitter deliver on their own threads.
 */
package com.braroza.cosmoviewerng

import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamRulesTest {
    /**
     * Builds a 12-byte header laid out as in FakeBox.packet, with the counter left at zero. The
     * size takes one byte, so payloads stay under 256 bytes.
     */
    private fun packet(type: Int, vararg payload: Int) =
        byteArrayOf(0x52, type.toByte(), payload.size.toByte(), 0, 0, 0, 0, 0, 1, 0, 0, 0) +
            payload.map { it.toByte() }.toByteArray()

    @Test
    fun tcpVideoDeliversOnlyWholeAcceptedPacketsAndResynchronises() {
        val received = Collections.synchronizedList(mutableListOf<List<Byte>>())
        val client = TcpVideoClient().apply { onVideoData = { received.add(it.toList()) } }
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            client.start("127.0.0.1", server.localPort, setOf(1))
            server.accept().use { socket ->
                val first = packet(1, 1, 2, 3)
                val out = socket.getOutputStream()
                // These 7 bytes end inside the 12-byte header, and the pause makes them arrive as
                // a read of their own, so the client must keep a partial header.
                out.write(first, 0, 7)
                out.flush()
                Thread.sleep(100)
                out.write(first, 7, first.size - 7)
                // This sends a stray 0x00, a type-3 packet, an empty type-1 packet and [4,5]. Only
                // [4,5] may come out of them.
                out.write(byteArrayOf(0x00) + packet(3, 9) + packet(1) + packet(1, 4, 5))
                out.flush()
                val end = System.currentTimeMillis() + 3_000
                while (received.size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
                // stop() ends the connection though the worker is blocked reading an idle socket.
                client.stop()
                // With this timeout, a client that left the socket open makes read throw after 2 s
                // instead of hanging. A result of -1 means the client closed it.
                socket.soTimeout = 2_000
                assertEquals(-1, socket.getInputStream().read())
            }
        }
        assertEquals(listOf(listOf<Byte>(1, 2, 3), listOf<Byte>(4, 5)), received.toList())
    }

    /**
     * The header CRC covers bytes 0..2, and fill runs after it, so fill must leave bytes 0..3
     * alone. The trailing CRC is stored low byte first and covers everything fill wrote.
     */
    private fun duml(length: Int, fill: (ByteArray) -> Unit): ByteArray {
        val frame = ByteArray(length)
        frame[0] = 0x55
        frame[1] = length.toByte()
        frame[2] = 0x04
        frame[3] = Rc2Duml.crc(frame, 3, 119, 140).toByte()
        fill(frame)
        val crc = Rc2Duml.crc(frame, length - 2, 13_970, 33_800)
        frame[length - 2] = crc.toByte()
        frame[length - 1] = (crc ushr 8).toByte()
        return frame
    }

    private fun envelope(frame: ByteArray) =
        byteArrayOf(0x55, 0xcc.toByte(), 0x30, 0, frame.size.toByte(), 0, 0, 0) + frame

    @Test
    fun rc2ParserTakesFramesWithGoodCrcsOnlyAndAnswersKeepalives() {
        val controls = mutableListOf<Rc2Controls>()
        val replies = mutableListOf<ByteArray>()
        val parser = Rc2GamepadParser({ replies.add(it) }, { controls.add(it) })
        // Bytes 16..27 hold six little-endian axes. Each is set to 0x0400 = 1024 through its high
        // byte, and bytes 28..29 take the CRC.
        val push = duml(30) { frame ->
            frame[9] = 6
            frame[10] = 0xae.toByte()
            frame[11] = 0x40 // button bit 6: Photo (A)
            for (offset in listOf(5, 7, 9, 11, 13, 15)) frame[11 + offset + 1] = 4 // 1024, centre
            frame[11 + 11] = 0x94.toByte() // left stick X 1684 (0x694): full right
            frame[11 + 12] = 6
        }
        // Changing byte 25 after the CRC was computed keeps the header valid but breaks the
        // trailing CRC.
        val broken = push.copyOf().also { it[25] = (it[25] + 1).toByte() }
        parser.feed(envelope(broken))
        assertTrue(controls.isEmpty())
        val good = envelope(push)
        // The first 13 bytes end inside the frame header, so the parser must finish the frame on
        // the next feed.
        parser.feed(good, 13)
        parser.feed(good.copyOfRange(13, good.size))
        assertEquals(1, controls.size)
        assertTrue(controls[0].pressed(6))
        assertEquals(1f, controls[0].axes()[0])

        val keepalive = duml(15) { frame ->
            frame[4] = 0x28
            frame[5] = 0x02
            frame[6] = 0x12
            frame[8] = 0x40
            frame[10] = 0x88.toByte()
            frame[11] = 0x19
        }
        parser.feed(envelope(keepalive))
        assertEquals(1L, parser.keepaliveRequests)
        val reply = replies.single()
        assertEquals(26, reply.size)
        // Byte 14 lies 6 bytes past an 8-byte prefix like envelope's. There the reply is expected
        // to echo the request's byte 6.
        assertEquals(0x12.toByte(), reply[8 + 6])
    }

    @Test
    fun gamepadTransmitterRepeatsFramesAndSendsNeutralToTheOldDestination() {
        val sent = Collections.synchronizedList(mutableListOf<Pair<GamepadDestination, ByteArray>>())
        val transmitter = GamepadTransmitter { destination, payload -> sent.add(destination to payload) }
        val first = GamepadDestination("127.0.0.1", 5252, 1)
        val second = first.copy(session = 2)
        val pressed = GamepadProtocol.payload(FloatArray(4), FloatArray(17).also { it[GamepadButton.B.ordinal] = 1f })
        transmitter.update(first, pressed)
        Thread.sleep(180)
        transmitter.update(second, pressed)
        Thread.sleep(120)
        transmitter.close()
        val end = System.currentTimeMillis() + 2_000 // the neutral frame queued by close is still sent
        while (!sent.last().second.contentEquals(GamepadProtocol.neutral(4, 17)) && System.currentTimeMillis() < end) Thread.sleep(10)
        val toFirst = sent.filter { it.first == first }.map { it.second.toList() }
        // The 180 ms pause gives the pressed frame time to repeat. Together with the neutral frame
        // this gives at least three frames.
        assertTrue(toFirst.size >= 3)
        assertEquals(pressed.toList(), toFirst.first())
        assertEquals(2, pressed[4].toInt()) // button B is bit 1
        // The last frame sent to the first destination is neutral. It is sent when the transmitter
        // switches to the second destination.
        assertEquals(GamepadProtocol.neutral(4, 17).toList(), toFirst.last())
        val toSecond = sent.filter { it.first == second }.map { it.second.toList() }
        assertArrayEquals(pressed, toSecond.first().toByteArray())
        // close() ends the second destination's frames with a neutral frame as well.
        assertEquals(GamepadProtocol.neutral(4, 17).toList(), toSecond.last())
    }
}
