/*
 * Keeps one current frame under a lock and sends it from a single daemon thread, waiting 50 ms
 * after each send before the next. update() replaces the frame, and on a destination change it
 * cancels the repeating task and queues a neutral frame sized from bytes 2 and 3 of the old
 * payload. close() flushes that neutral frame and then shuts the executor down.
 */
package com.braroza.cosmoviewerng

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Repeats the newest gamepad frame every 50 ms.
 * A change of destination first queues one neutral frame for the old destination.
 */
internal class GamepadTransmitter(
    private val send: (GamepadDestination, ByteArray) -> Unit,
) {
    private data class Frame(val destination: GamepadDestination, val payload: ByteArray)

    private val lock = Any()
    private val executor = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "gamepad-send").apply { isDaemon = true }
    }.apply { removeOnCancelPolicy = true }
    private var frame: Frame? = null
    private var task: ScheduledFuture<*>? = null
    private var closed = false

    fun update(destination: GamepadDestination?, payload: ByteArray?) {
        synchronized(lock) {
            if (closed) return
            // The payload is copied so later changes to the caller's array do not alter what is
            // repeated.
            val next = if (destination != null && payload != null) Frame(destination, payload.copyOf()) else null
            val previous = frame
            // Going from no destination to one queues nothing, and an equal destination keeps the
            // running task, so only the frame is replaced.
            if (previous?.destination != next?.destination) {
                task?.cancel(false)
                task = null
                previous?.let { stale ->
                    executor.execute {
                        sendSafely(
                            stale.destination,
                            GamepadProtocol.neutral(
                                stale.payload[2].toInt() and 0xff,
                                stale.payload[3].toInt() and 0xff,
                            ),
                        )
                    }
                }
            }
            frame = next
            if (next != null && task == null) {
                task = executor.scheduleWithFixedDelay(
                    {
                        // The frame is read under the lock on every run, so a new payload for the
                        // same destination goes out on the next send.
                        val active = synchronized(lock) { frame } ?: return@scheduleWithFixedDelay
                        sendSafely(active.destination, active.payload)
                    },
                    0,
                    GamepadProtocol.INTERVAL_MS,
                    TimeUnit.MILLISECONDS,
                )
            }
        }
    }

    private fun sendSafely(destination: GamepadDestination, payload: ByteArray) {
        // Failures are ignored so that an exception does not cancel the repeating task.
        runCatching { send(destination, payload) }
    }

    fun close() {
        synchronized(lock) {
            if (closed) return
            // This must run before closed is set, because update returns early once closed is
            // true.
            update(null, null) // queue a neutral frame for the current destination before shutdown
            closed = true
            executor.shutdown()
        }
    }
}
