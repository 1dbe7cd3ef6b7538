/*
 * Keeps a TCP connection to a video source on a background thread and hands received bytes to
 * onVideoData. A failed connection is retried after a one-second pause, and a stream that ends
 * reconnects at once. The first bytes of each connection decide the format: framed packets are
 * split and filtered by payload type, and other streams are forwarded as they are read.
 */
package com.braroza.cosmoviewerng

import java.io.BufferedInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class TcpVideoClient {
    /**
     * Called on the worker thread after every successful connect, including reconnects.
     */
    var onConnected: (() -> Unit)? = null
    var onVideoData: ((ByteArray) -> Unit)? = null

    private val running = AtomicBoolean(false)
    private var worker: Thread? = null
    /**
     * Volatile so stop() on another thread sees the worker's current socket.
     */
    @Volatile private var openSocket: Socket? = null

    fun start(host: String, port: Int = 5252, acceptedPayloadTypes: Set<Int> = setOf(1)) {
        // Interrupts any earlier worker and closes its socket before launching a new one.
        stop()
        running.set(true)
        worker = thread(name = "tcp-video-$port") {
            while (running.get() && !Thread.currentThread().isInterrupted) {
                try {
                    Socket().also { openSocket = it }.use { socket ->
                        socket.tcpNoDelay = true
                        // Waits at most 2500 ms; a timeout throws and leads to the one-second
                        // retry.
                        socket.connect(InetSocketAddress(host, port), 2500)
                        onConnected?.invoke()
                        readLoop(socket.getInputStream().buffered(), acceptedPayloadTypes)
                    }
                    // The stream ended normally: reconnect right away.
                    continue
                } catch (_: Exception) {
                    // Connection failed or broke; retry after a short pause.
                }
                if (running.get() && !Thread.currentThread().isInterrupted) {
                    try { Thread.sleep(1000) } catch (_: InterruptedException) { break }
                }
            }
        }
    }

    fun stop() {
        running.set(false)
        worker?.interrupt()
        // An interrupt does not end a blocked socket read; closing the socket does.
        openSocket?.close()
        worker = null
    }

    private fun readLoop(input: BufferedInputStream, acceptedPayloadTypes: Set<Int>) {
        val buffer = ByteArray(256 * 1024)
        // Carries bytes across reads until the format is known or a packet completes.
        val pending = ArrayList<Byte>(buffer.size)
        var format = StreamFormat.UNDECIDED

        while (running.get() && !Thread.currentThread().isInterrupted) {
            val n = input.read(buffer)
            // End of stream leaves the loop, which makes start reconnect immediately.
            if (n <= 0) break
            for (i in 0 until n) pending.add(buffer[i])

            // A leading 'R' marks framed packets; anything else is passed through as raw Annex B.
            if (format == StreamFormat.UNDECIDED && pending.size >= 4) {
                // Decided once per connection after four bytes arrive; a stream starting 00 00 00
                // 01 goes raw.
                format = if ((pending[0].toInt() and 0xff) == 0x52) {
                    StreamFormat.BRAROZA
                } else {
                    StreamFormat.RAW_ANNEX_B
                }
            }

            when (format) {
                StreamFormat.RAW_ANNEX_B -> {
                    onVideoData?.invoke(pending.toByteArray())
                    pending.clear()
                }
                StreamFormat.BRAROZA -> parseBrarozaPackets(pending, acceptedPayloadTypes)
                StreamFormat.UNDECIDED -> Unit
            }
        }
    }

    // Packet layout: 12-byte header ('R', payload type, little-endian 16-bit payload length, ...) followed by the payload.
    private fun parseBrarozaPackets(buffer: ArrayList<Byte>, acceptedPayloadTypes: Set<Int>) {
        while (buffer.size >= 12) {
            // Bytes before an 'R' are dropped one at a time to regain sync.
            if ((buffer[0].toInt() and 0xff) != 0x52) {
                buffer.removeAt(0)
                continue
            }
            val payloadType = buffer[1].toInt() and 0xff
            // Example: bytes 0x10 0x02 give 0x0210 = 528, so the packet spans 540 bytes.
            val payloadSize =
                (buffer[2].toInt() and 0xff) or
                ((buffer[3].toInt() and 0xff) shl 8)
            val total = 12 + payloadSize
            // An incomplete packet stays buffered until later reads complete it.
            if (buffer.size < total) return

            // Packets of other types, or with empty payloads, are consumed without being
            // forwarded.
            if (payloadSize > 0 && payloadType in acceptedPayloadTypes) {
                onVideoData?.invoke(ByteArray(payloadSize) { buffer[12 + it] })
            }
            repeat(total) { buffer.removeAt(0) }
        }
    }

    private enum class StreamFormat {
        UNDECIDED,
        RAW_ANNEX_B,
        BRAROZA
    }
}
