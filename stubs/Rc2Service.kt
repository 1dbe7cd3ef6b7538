// Stand-in for the local DJI RC2 service on 127.0.0.1:40007: it sends each client DUML frames in
// envelopes (control pushes 06 AE every 50 ms, left stick X on a slow sine; a keepalive request every
// 500 ms) and checks the keepalive replies the client sends back.
package stubs

import java.io.Closeable
import java.io.DataInputStream
import java.net.*
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

class Rc2Service(val port: Int = 40007) : Closeable {
    @Volatile var flags = 0 // buttons, mode switch in bits 16-17
    @Volatile var channels: IntArray? = null // stick override: LX, LY, RX, RY, left wheel, right wheel
    val goodReplies get() = good.get()
    val badReplies get() = bad.get()
    var log: (String) -> Unit = {}

    private val server = ServerSocket().apply { reuseAddress = true }
    private val sockets = CopyOnWriteArrayList<Socket>()
    private val good = AtomicInteger()
    private val bad = AtomicInteger()
    @Volatile private var running = false

    fun start(): Rc2Service {
        server.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
        running = true
        thread(isDaemon = true, name = "rc2-accept") {
            while (running) {
                val s = try { server.accept() } catch (e: Exception) { continue }
                sockets.add(s)
                log("client ${s.remoteSocketAddress}")
                val pending = ConcurrentHashMap.newKeySet<Int>() // keepalive sequence numbers sent
                thread(isDaemon = true, name = "rc2-push") { push(s, pending) }
                thread(isDaemon = true, name = "rc2-check") { check(s, pending) }
            }
        }
        return this
    }

    override fun close() {
        running = false
        server.close()
        sockets.forEach { runCatching { it.setSoLinger(true, 0) }; it.close() } // reset, so the port can be bound again at once
    }

    private fun push(s: Socket, pending: MutableSet<Int>) {
        val start = System.nanoTime()
        var seq = 0
        try {
            while (running) {
                val lx = 1024 + (600 * sin((System.nanoTime() - start) / 1e9 * PI / 2)).toInt() // 4 s period
                val ch = channels ?: intArrayOf(lx, 1024, 1024, 1024, 1024, 1024)
                val payload = ByteArray(17) { if (it < 4) (flags shr (8 * it)).toByte() else 0 }
                intArrayOf(11, 9, 5, 7, 13, 15).forEachIndexed { i, at ->
                    payload[at] = ch[i].toByte()
                    payload[at + 1] = (ch[i] shr 8).toByte()
                }
                var bytes = envelope(duml(byteArrayOf(0x0A, 0x06, seq.toByte(), (seq shr 8).toByte(), 0x00, 0x06, 0xAE.toByte()) + payload))
                if (seq % 10 == 0) {
                    pending.add(seq)
                    bytes += envelope(duml(byteArrayOf(0x28, 0x02, seq.toByte(), (seq shr 8).toByte(), 0x40, 0x00, 0x88.toByte(), 0x19, 0x00)))
                }
                s.getOutputStream().write(bytes)
                seq = (seq + 1) and 0xffff
                Thread.sleep(50)
            }
        } catch (e: Exception) {
            log("client gone: $e")
        }
        sockets.remove(s)
        s.close()
    }

    /** Reads envelopes from the client; each must carry a right reply to a keepalive request sent. */
    private fun check(s: Socket, pending: MutableSet<Int>) {
        val input = DataInputStream(s.getInputStream())
        try {
            while (true) {
                val head = ByteArray(8).also(input::readFully)
                val f = ByteArray(le16(head, 4)).also(input::readFully)
                val ok = head.copyOf(4).contentEquals(byteArrayOf(0x55, 0xCC.toByte(), 0x49, 0x57)) &&
                    head[6].toInt() == 0 && head[7].toInt() == 0 && f.size == 18 && f[0] == 0x55.toByte() &&
                    (le16(f, 1) and 0x3ff) == 18 && (f[2].toInt() and 0xff) shr 2 == 1 &&
                    (f[3].toInt() and 0xff) == crc(f, 3, 0x77, 0x8C) && le16(f, 16) == crc(f, 16, 0x3692, 0x8408) &&
                    f.copyOfRange(4, 12).contentEquals(byteArrayOf(0x02, 0x28, f[6], f[7], 0x80.toByte(), 0x00, 0x88.toByte(), 0x1A)) &&
                    pending.remove(le16(f, 6))
                (if (ok) good else bad).incrementAndGet()
                log("reply ${if (ok) "right" else "WRONG"}: ${(head + f).joinToString(" ") { "%02x".format(it) }}")
            }
        } catch (e: Exception) {
        }
    }

    private fun envelope(frame: ByteArray) =
        byteArrayOf(0x55, 0xCC.toByte(), 0x30, 0, frame.size.toByte(), (frame.size shr 8).toByte(), 0, 0) + frame

    /** A DUML frame around [body] (the bytes from offset 4 up to the checksum), version 1. */
    private fun duml(body: ByteArray): ByteArray {
        val n = body.size + 6
        val f = byteArrayOf(0x55, n.toByte(), ((n shr 8) and 3 or 4).toByte(), 0) + body + byteArrayOf(0, 0)
        f[3] = crc(f, 3, 0x77, 0x8C).toByte()
        val c = crc(f, n - 2, 0x3692, 0x8408)
        f[n - 2] = c.toByte()
        f[n - 1] = (c shr 8).toByte()
        return f
    }

    /** Reflected CRC (shifts right) over the first [n] bytes. */
    private fun crc(b: ByteArray, n: Int, seed: Int, poly: Int): Int {
        var c = seed
        for (i in 0 until n) {
            c = c xor (b[i].toInt() and 0xff)
            repeat(8) { c = if (c and 1 != 0) (c ushr 1) xor poly else c ushr 1 }
        }
        return c
    }

    private fun le16(b: ByteArray, at: Int) = (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)
}

fun main(args: Array<String>) {
    val service = Rc2Service(args.getOrNull(0)?.toInt() ?: 40007)
    service.log = ::println
    service.start()
    println("Rc2Service on 127.0.0.1:${service.port}")
    Thread.currentThread().join()
}
