package com.braroza.cosmoviewerng

import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

class Rc2GamepadClient(
    private val port: Int = 40_007,
    private val staleMs: Long = 1_000,
    private val retryMs: Long = 2_000,
) {
    /**
     * Identifies one start–stop cycle; identity comparisons against session decide whether a
     * thread may still publish or reconnect. socket is volatile because stop reads it from another
     * thread.
     */
    private class Session {
        @Volatile var socket: Socket? = null
        lateinit var thread: Thread
    }

    private val lock = Any()
    @Volatile private var session: Session? = null
    @Volatile private var published = Rc2GamepadSnapshot()

    /**
     * Applies the staleness rule again on read, so callers lose controls once they are staleMs old
     * even between reader-loop publishes; with the default 1000 ms the threshold is 1_000_000_000
     * ns.
     */
    val snapshot: Rc2GamepadSnapshot get() {
        val current = published
        return if (
            current.controls != null &&
            System.nanoTime() - current.controlsReceivedNs >= staleMs * 1_000_000
        ) {
            current.copy(
                status = "Controls timed out",
                controls = null,
            )
        } else {
            current
        }
    }

    fun start() {
        synchronized(lock) {
            // A second start while running is ignored; stop must come first.
            if (session != null) return
            val current = Session()
            session = current
            published = Rc2GamepadSnapshot(
                status = "Connecting to 127.0.0.1:$port",
            )
            current.thread = Thread(
                { run(current) },
                "rc2-gamepad",
            ).also {
                it.isDaemon = true
                it.start()
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            val current = session
            // Clearing session first makes the reader thread's identity checks fail, so its later
            // publishes are dropped and it exits instead of retrying.
            session = null
            current?.thread?.interrupt()
            // Closing the socket unblocks a pending connect or read, which then throws in the
            // reader thread.
            runCatching { current?.socket?.close() }
            published = Rc2GamepadSnapshot()
        }
    }

    private fun publish(current: Session, value: Rc2GamepadSnapshot) {
        synchronized(lock) {
            if (session === current) published = value
        }
    }

    private fun run(current: Session) {
        while (session === current && !Thread.currentThread().isInterrupted) {
            // Counters and parser are created per connection attempt, so they restart from zero
            // after each reconnect.
            var keepaliveReplies = 0L
            var activeControls: Rc2Controls? = null
            var controlsReceivedNs = 0L
            var parser: Rc2GamepadParser? = null
            var bytes = 0L
            var activeSocket: Socket? = null
            var closeSocket = false
            try {
                val socket = Socket()
                activeSocket = socket
                closeSocket = true

                // Registering the socket under the same lock as stop means a racing stop either
                // sees and closes it, or this check sees the cleared session and closes it here.
                synchronized(lock) {
                    if (session !== current) {
                        socket.close()
                        current.socket = null
                        return
                    }
                    current.socket = socket
                }

                // The 200 ms read timeout makes the loop recheck the session and staleness about
                // five times a second even when no data arrives.
                socket.connect(InetSocketAddress("127.0.0.1", port), 700)
                socket.soTimeout = 200
                socket.tcpNoDelay = true
                publish(
                    current,
                    Rc2GamepadSnapshot(
                        connected = true,
                        status = "Connected; waiting for controls (06 AE)",
                    ),
                )

                val input = socket.getInputStream()
                val output = socket.getOutputStream()
                val buffer = ByteArray(8_192)
                parser = Rc2GamepadParser(
                    onKeepaliveReply = { reply ->
                        if (session === current && !Thread.currentThread().isInterrupted) {
                            // Runs on this reader thread inside parser.feed, so replies are
                            // written in step with parsing.
                            output.write(reply)
                            keepaliveReplies++
                        }
                    },
                    onControls = { controls ->
                        activeControls = controls
                        controlsReceivedNs = System.nanoTime()
                    },
                )

                while (session === current && !Thread.currentThread().isInterrupted) {
                    val read = try {
                        input.read(buffer)
                    } catch (_: SocketTimeoutException) {
                        // A timeout counts as zero bytes read, not as a failure.
                        0
                    }
                    if (read < 0) throw EOFException("Local service closed the connection")
                    if (read > 0) {
                        bytes += read
                        parser.feed(buffer, read)
                    }
                    // Drop controls that have not been refreshed within the stale window.
                    if (
                        activeControls != null &&
                        System.nanoTime() - controlsReceivedNs >= staleMs * 1_000_000
                    ) {
                        activeControls = null
                    }
                    val status = when {
                        activeControls != null -> "Receiving controls"
                        // Controls arrived on this connection, but the last set has gone stale.
                        parser.controlPackets > 0 -> "Controls timed out"
                        else -> "Connected; waiting for controls (06 AE)"
                    }
                    publish(
                        current,
                        Rc2GamepadSnapshot(
                            connected = true,
                            status = status,
                            controls = activeControls,
                            bytes = bytes,
                            packets = parser.controlPackets,
                            keepaliveRequests = parser.keepaliveRequests,
                            keepaliveReplies = keepaliveReplies,
                            controlsReceivedNs = controlsReceivedNs,
                        ),
                    )
                }
                socket.close()
                current.socket = null
            } catch (exc: Exception) {
                if (closeSocket) runCatching { activeSocket?.close() }
                // Keeps the traffic counters but reports no connection or controls; after stop,
                // publish ignores it.
                publish(
                    current,
                    Rc2GamepadSnapshot(
                        status = "Unavailable: ${exc.message ?: exc.javaClass.simpleName}",
                        bytes = bytes,
                        packets = parser?.controlPackets ?: 0L,
                        keepaliveRequests = parser?.keepaliveRequests ?: 0L,
                        keepaliveReplies = keepaliveReplies,
                    ),
                )
                current.socket = null
            } catch (error: Throwable) {
                if (closeSocket) runCatching { activeSocket?.close() }
                current.socket = null
                throw error
            }

            if (session !== current) return
            try {
                Thread.sleep(retryMs)
            } catch (_: InterruptedException) {
                return
            }
        }
    }
}
