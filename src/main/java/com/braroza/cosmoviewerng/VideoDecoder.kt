/*
 * Turns an Annex-B H.264 or H.265 byte stream into frames rendered on a Surface through
 * MediaCodec, and reports stats and diagnostics through the constructor callbacks. Callers push
 * bytes with append, and the parser splits them into NAL units, records parameter sets, picks or
 * switches the codec type, and groups slices into access units that go onto a bounded queue. A
 * worker thread started at construction takes units from that queue, feeds them to the current
 * codec, renders every output buffer and tracks frame rate, size and decoder errors. One lock
 * guards the shared state, and codecGeneration lets the worker drop units and errors that belong
 * to a codec already replaced. A surface must be set before any codec is created, and release ends
 * the worker for good.
 */
package com.braroza.cosmoviewerng

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.view.Surface
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.min

/**
 * onStatsChanged, onDiagnosticsChanged and isDiagnosticsEnabled are always called with the
 * internal lock held, on the appending thread, the worker or whichever thread calls setSurface,
 * checkHealth or reset. onNeedsKeyframe is called under the lock during a codec switch, and
 * outside it from checkHealth and the worker's error path.
 */
class VideoDecoder(
    private val onStatsChanged: (codecName: String?, width: Int, height: Int, frameRate: Double, bitrate: Double, displaying: Boolean, waiting: Boolean) -> Unit,
    private val onDiagnosticsChanged: (String) -> Unit,
    private val onNeedsKeyframe: () -> Unit,
    private val isDiagnosticsEnabled: () -> Boolean = { true }
) {
    // mime goes to MediaFormat and to the decoder lookup, and label is the name handed to
    // onStatsChanged and diagnostics.
    private enum class CodecType(val mime: String, val label: String) {
        H264("video/avc", "H.264"),
        H265("video/hevc", "H.265")
    }

    // One picture ready for the decoder; parameterSets is filled only for keyframes, so the
    // decoder can restart from any queued keyframe.
    private data class AccessUnit(
        val parameterSets: List<ByteArray>,
        val nals: List<ByteArray>
    ) {
        /**
         * Writes every parameter set and then every NAL, each behind a four-byte start code, from
         * the buffer's current position, and returns the count. Example: a 10-byte SPS, a 4-byte
         * PPS and one 1000-byte slice write 14 + 8 + 1004 = 1026 bytes. A unit larger than the
         * remaining space makes put throw, which the worker's catch handles.
         */
        fun writeTo(buffer: ByteBuffer): Int {
            val start = buffer.position()
            parameterSets.forEach { writeNal(buffer, it) }
            nals.forEach { writeNal(buffer, it) }
            return buffer.position() - start
        }

        private fun writeNal(buffer: ByteBuffer, nal: ByteArray) {
            buffer.put(0)
            buffer.put(0)
            buffer.put(0)
            buffer.put(1)
            buffer.put(nal)
        }
    }

    // Growable buffer for the NAL being assembled; size marks the valid prefix, so clear and
    // removeLast only move that mark and keep the storage.
    private class ByteAccumulator(initialCapacity: Int = 64 * 1024) {
        private var buffer = ByteArray(initialCapacity)
        private var size = 0

        /**
         * Zero or negative lengths are ignored; otherwise the bytes are copied after the current
         * end.
         */
        fun append(source: ByteArray, offset: Int, length: Int) {
            if (length <= 0) return
            ensureCapacity(size + length)
            System.arraycopy(source, offset, buffer, size, length)
            size += length
        }

        /**
         * Drops up to count trailing bytes and never goes below empty.
         */
        fun removeLast(count: Int) {
            size = (size - count).coerceAtLeast(0)
        }

        fun clear() {
            size = 0
        }

        fun isNotEmpty(): Boolean = size > 0

        /**
         * Returns a trimmed copy, so the result stays valid after the accumulator is cleared and
         * reused.
         */
        fun toByteArray(): ByteArray = buffer.copyOf(size)

        /**
         * Doubles until the requirement fits: 65,536 bytes needing 200,000 grows to 131,072 and
         * then 262,144.
         */
        private fun ensureCapacity(required: Int) {
            if (required <= buffer.size) return
            var newSize = buffer.size
            while (newSize < required) newSize *= 2
            buffer = buffer.copyOf(newSize)
        }
    }

    // Guards every field shared by the appending thread and the worker, and is the monitor the
    // worker waits on for new units.
    private val lock = Object()
    // Units waiting for the worker, oldest first, capped at MAX_PENDING_ACCESS_UNITS by dropping
    // from the front.
    private val pendingAccessUnits = ArrayDeque<AccessUnit>()

    private var surface: Surface? = null
    private var codec: MediaCodec? = null
    // Raised when a codec is configured, on reset and on decoder error recovery; the worker
    // compares it with its snapshot to spot a codec replaced under it.
    private var codecGeneration = 0
    // Null until a codec is configured, and cleared by reset and error recovery; it selects which
    // access-unit builder processNal uses.
    private var codecType: CodecType? = null

    // Cleared only by release, which ends drainLoop.
    private var running = true

    // Latest parameter sets seen in the stream, stored as NAL payloads without start codes; they
    // feed the csd buffers and the keyframe prefixes.
    private var h264Sps: ByteArray? = null
    private var h264Pps: ByteArray? = null
    private var h265Vps: ByteArray? = null
    private var h265Sps: ByteArray? = null
    private var h265Pps: ByteArray? = null

    // Parser state carried between append calls: the run of zero bytes at the end of the previous
    // chunk, whether any start code has been met, and the bytes of the NAL being assembled.
    private var zeroCount = 0
    private var hasSeenStartCode = false
    private val currentNal = ByteAccumulator()

    // NALs of the picture being built; non-VCL units are only kept once a slice has been added.
    private val accessUnit = ArrayList<ByteArray>()
    private var accessUnitHasVcl = false
    private var accessUnitIsKeyframe = false

    private var firstVideoAt = 0L
    private var lastVideoAt = 0L
    // Time of the last rendered frame; 0 means none since reset or the last codec switch, which
    // checkHealth treats as stalled.
    private var lastFrameDisplayedAt = 0L
    // Spaces keyframe requests from checkHealth by KEYFRAME_COOLDOWN_MS.
    private var lastKeyframeRequestAt = 0L

    // Bitrate counts incoming bytes over windows of at least one second, and both append and the
    // worker's output path can close a window.
    private var bitrate = 0.0
    private var bitrateWindowStartedAt = SystemClock.elapsedRealtime()
    private var bitrateWindowBytes = 0

    // Frame rate counts rendered buffers over windows of at least one second; the window closes
    // only on a rendered frame, so the value stays put while nothing is shown.
    private var frameRate = 0.0
    private var frameWindowStartedAt = SystemClock.elapsedRealtime()
    private var frameWindowFrames = 0

    private var videoWidth = 0
    private var videoHeight = 0
    private var decoderName = ""

    // Counters for the diagnostics line only; none of them affect decoding.
    private var nalCount = 0
    private var accessUnitCount = 0
    private var outputFrameCount = 0
    private var decoderErrorCount = 0
    private var reconfigureCount = 0
    private var lastNalText = ""
    private var lastDiagnosticsAt = 0L

    // Thread CPU time spent parsing on the appending thread and decoding on the worker, summed per
    // window and turned into a percentage of that window's wall time.
    private var parserCpuWindowStartedAt = SystemClock.elapsedRealtime()
    private var parserCpuWindowNanos = 0L
    private var parserCpuPercent = 0.0
    private var codecCpuWindowStartedAt = SystemClock.elapsedRealtime()
    private var codecCpuWindowNanos = 0L
    private var codecCpuPercent = 0.0

    // Last values passed to onStatsChanged, compared in publishStatsLocked so a change in codec,
    // size, displaying or waiting is sent at once.
    private var displaying = false
    private var lastStatsPublishAt = 0L
    private var lastPublishedCodecName: String? = null
    private var lastPublishedVideoWidth = 0
    private var lastPublishedVideoHeight = 0
    private var lastPublishedDisplaying = false
    private var lastPublishedWaiting = false

    // Declared last so every field above is initialized before this thread, which starts right
    // away, runs drainLoop.
    private val worker = thread(name = "video-decoder") {
        drainLoop()
    }

    // A codec is configured against one surface, so any change drops it. With a new surface it is
    // rebuilt from the stored parameter sets, preferring H.265 when all three of its sets exist.
    // With null no codec exists, and flushAccessUnitLocked drops pictures until a surface returns.
    fun setSurface(surface: Surface?) {
        synchronized(lock) {
            this.surface = surface
            releaseCodecLocked()
            if (surface != null) {
                when {
                    h265Vps != null && h265Sps != null && h265Pps != null -> configureCodecLocked(CodecType.H265)
                    h264Sps != null && h264Pps != null -> configureCodecLocked(CodecType.H264)
                }
            }
            // Lets a waiting worker recheck its condition.
            lock.notifyAll()
        }
    }

    fun append(data: ByteArray) {
        append(data, 0, data.size)
    }

    // Only rate bookkeeping runs under the lock here; parsing runs outside it and takes the lock
    // once per complete NAL in processNal.
    fun append(data: ByteArray, offset: Int, length: Int) {
        synchronized(lock) {
            if (firstVideoAt == 0L) {
                firstVideoAt = SystemClock.elapsedRealtime()
            }
            lastVideoAt = SystemClock.elapsedRealtime()
            bitrateWindowBytes += length
            updateIncomingBitrateLocked()
        }
        // threadCpuTimeNanos covers only the calling thread, so this includes everything
        // processNal does here, codec setup and switches as well.
        val parserCpuStart = Debug.threadCpuTimeNanos()
        appendStreamData(data, offset, length)
        recordParserCpu(Debug.threadCpuTimeNanos() - parserCpuStart)
    }

    // Each call decides whether video is stalled and publishes stats with waiting set to that
    // result. Stalled means no rendered frame since reset or a switch, or none for
    // WAITING_OVERLAY_DELAY_MS. Example: last frame at 10,000 ms, now 12,500 ms and last request
    // at 9,000 ms gives stalled, and 3,500 > 2,000 requests a keyframe.
    fun checkHealth() {
        val now = SystemClock.elapsedRealtime()
        val shouldRequestKeyframe = synchronized(lock) {
            val stalled = lastFrameDisplayedAt == 0L || (lastFrameDisplayedAt != 0L && now - lastFrameDisplayedAt >= WAITING_OVERLAY_DELAY_MS)
            if (stalled) {
                displaying = false
            }
            publishStatsLocked(stalled)
            stalled && now - lastKeyframeRequestAt > KEYFRAME_COOLDOWN_MS
        }
        // onNeedsKeyframe runs outside the lock; the timestamp is stored in a short locked block
        // just before it.
        if (shouldRequestKeyframe) {
            synchronized(lock) { lastKeyframeRequestAt = now }
            onNeedsKeyframe()
        }
    }

    // Returns to the freshly built state except for the surface and the worker; raising
    // codecGeneration makes the worker discard a unit it already took for the old codec.
    fun reset() {
        synchronized(lock) {
            pendingAccessUnits.clear()
            releaseCodecLocked()
            codecGeneration += 1
            codecType = null
            h264Sps = null
            h264Pps = null
            h265Vps = null
            h265Sps = null
            h265Pps = null
            currentNal.clear()
            accessUnit.clear()
            accessUnitHasVcl = false
            accessUnitIsKeyframe = false
            zeroCount = 0
            hasSeenStartCode = false
            firstVideoAt = 0L
            lastVideoAt = 0L
            lastFrameDisplayedAt = 0L
            lastKeyframeRequestAt = 0L
            bitrateWindowStartedAt = SystemClock.elapsedRealtime()
            bitrateWindowBytes = 0
            frameWindowStartedAt = SystemClock.elapsedRealtime()
            frameWindowFrames = 0
            frameRate = 0.0
            bitrate = 0.0
            displaying = false
            videoWidth = 0
            videoHeight = 0
            nalCount = 0
            accessUnitCount = 0
            outputFrameCount = 0
            decoderErrorCount = 0
            reconfigureCount = 0
            lastNalText = ""
            lastDiagnosticsAt = 0L
            parserCpuWindowStartedAt = SystemClock.elapsedRealtime()
            parserCpuWindowNanos = 0L
            parserCpuPercent = 0.0
            codecCpuWindowStartedAt = SystemClock.elapsedRealtime()
            codecCpuWindowNanos = 0L
            codecCpuPercent = 0.0
            // Forced so listeners see the cleared values even where no watched field changed.
            publishStatsLocked(false, force = true)
            publishDiagnosticsLocked(force = true)
        }
    }

    // running is cleared and waiters woken so the wait loop returns, the thread is interrupted in
    // case it is blocked, and the codec is released last. Nothing sets running again, so the
    // instance cannot decode afterwards.
    fun release() {
        synchronized(lock) {
            running = false
            lock.notifyAll()
        }
        worker.interrupt()
        synchronized(lock) {
            releaseCodecLocked()
        }
    }

    // Splits the Annex-B byte stream on 00 00 01 / 00 00 00 01 start codes,
    // carrying partial NAL units and zero runs across calls.
    private fun appendStreamData(data: ByteArray, offset: Int, length: Int) {
        // start marks where the unbuffered part of the current NAL begins in this chunk. Example
        // across calls: a chunk ending AA 00 00 buffers those three bytes with zeroCount 2; the
        // next chunk starting 01 BB gets startCodeStart -2, removes the two zeros, emits the NAL
        // ending in AA, and begins the next at BB.
        var start = offset
        val end = offset + length

        var i = offset
        while (i < end) {
            val value = data[i].toInt() and 0xff
            if (value == 0) {
                zeroCount += 1
                i += 1
                continue
            }

            // A 01 after at least two zeros is a start code, and at most three zeros count as part
            // of it, so 00 00 00 00 01 leaves one zero at the end of the previous NAL.
            if (value == 1 && zeroCount >= 2) {
                val startCodeStart = i - min(zeroCount, 3)
                if (startCodeStart > start) {
                    currentNal.append(data, start, startCodeStart - start)
                } else if (startCodeStart < start) {
                    // Part of the start code was already buffered in a previous call.
                    currentNal.removeLast(start - startCodeStart)
                }
                // Bytes before the first start code are discarded, and an empty NAL between two
                // start codes is skipped.
                if (hasSeenStartCode && currentNal.isNotEmpty()) {
                    processNal(currentNal.toByteArray())
                }
                currentNal.clear()
                hasSeenStartCode = true
                zeroCount = 0
                start = i + 1
            } else {
                zeroCount = 0
            }
            i += 1
        }

        // The tail stays buffered; a NAL is processed only when the next start code arrives.
        if (start < end) {
            currentNal.append(data, start, end - start)
        }
    }

    // The header is read both ways because the stream's codec is not known. Example: an H.264 SPS
    // starting 67 64 gives h264Type 7 and h265Type 51, which matches no H.265 case; an H.265 VPS
    // starting 40 01 gives h265Type 32 and h264Type 0. unit is never empty, since appendStreamData
    // passes only non-empty NALs.
    private fun processNal(unit: ByteArray) {
        val h264Type = unit[0].toInt() and 0x1f
        val h265Type = (unit[0].toInt() and 0xff shr 1) and 0x3f
        // A valid H.265 header has a non-zero temporal id (plus one) in the second byte.
        val hasH265Header = unit.size > 1 && unit[1].toInt() and 0x07 != 0

        synchronized(lock) {
            nalCount += 1
            lastNalText = "h264:$h264Type h265:$h265Type"

            // A PPS is kept only after an SPS, and each H.265 set only after the ones before it,
            // so a complete set always includes its SPS, or its VPS and SPS.
            when (h264Type) {
                7 -> h264Sps = unit
                8 -> if (h264Sps != null) h264Pps = unit
            }

            if (hasH265Header) {
                when (h265Type) {
                    32 -> h265Vps = unit
                    33 -> if (h265Vps != null) h265Sps = unit
                    34 -> if (h265Vps != null && h265Sps != null) h265Pps = unit
                }
            }

            // H.265 wins when both families are complete; a switch forgets the other family's
            // sets, so the next NAL does not switch back.
            if (h265Vps != null && h265Sps != null && h265Pps != null && codecType != CodecType.H265) {
                switchCodecLocked(CodecType.H265)
            } else if (h264Sps != null && h264Pps != null && codecType != CodecType.H264) {
                switchCodecLocked(CodecType.H264)
            }

            // Until a codec type is set, slices are not grouped at all.
            when (codecType) {
                CodecType.H264 -> processH264Locked(unit, h264Type)
                CodecType.H265 -> processH265Locked(unit, h265Type)
                null -> Unit
            }

            // Not forced, so this is throttled to once a second.
            publishDiagnosticsLocked()
        }
    }

    // A repeated SPS or PPS updates the stored copy used for csd and keyframe prefixes, but
    // reconfigures only when no codec of this type exists; type 9 closes the current picture.
    private fun processH264Locked(unit: ByteArray, type: Int) {
        when {
            type == 7 -> {
                h264Sps = unit
                configureCodecIfNeededLocked(CodecType.H264)
                return
            }

            type == 8 -> {
                h264Pps = unit
                configureCodecIfNeededLocked(CodecType.H264)
                return
            }

            type == 9 -> {
                flushAccessUnitLocked()
                return
            }
        }

        // Types 1 to 5 are coded slices; a null from a truncated slice header never equals 0, so
        // it never forces a flush.
        val isVcl = type in 1..5
        // A slice starting at macroblock 0 begins a new picture.
        if (isVcl && accessUnitHasVcl && h264FirstMacroblock(unit) == 0) flushAccessUnitLocked()
        if (type == 5) accessUnitIsKeyframe = true

        // Non-VCL units that arrive before a picture's first slice are dropped.
        if (isVcl || accessUnitHasVcl) {
            accessUnit.add(unit)
            accessUnitHasVcl = accessUnitHasVcl || isVcl
        }
    }

    // Types 32, 33 and 34 store VPS, SPS and PPS as the H.264 path does, and 35 closes the current
    // picture.
    private fun processH265Locked(unit: ByteArray, type: Int) {
        when (type) {
            32 -> {
                h265Vps = unit
                configureCodecIfNeededLocked(CodecType.H265)
                return
            }

            33 -> {
                h265Sps = unit
                configureCodecIfNeededLocked(CodecType.H265)
                return
            }

            34 -> {
                h265Pps = unit
                configureCodecIfNeededLocked(CodecType.H265)
                return
            }

            35 -> {
                flushAccessUnitLocked()
                return
            }
        }

        // Types 0 to 31 are VCL; byte 2 is the first byte after the two-byte header, and 0x80
        // tests its top bit. Types 16 to 21 mark the picture as a keyframe.
        val isVcl = type <= 31
        // first_slice_segment_in_pic_flag marks the start of a new picture.
        if (isVcl && unit.size > 2 && unit[2].toInt() and 0x80 != 0 && accessUnitHasVcl) {
            flushAccessUnitLocked()
        }
        if (type in 16..21) accessUnitIsKeyframe = true

        if (isVcl || accessUnitHasVcl) {
            accessUnit.add(unit)
            accessUnitHasVcl = accessUnitHasVcl || isVcl
        }
    }

    // Queues the picture only if it has a slice and a codec exists, and the finally block clears
    // the builder either way, so an early return discards it. Keyframes carry the current
    // parameter sets. Example: with four units queued, a fifth pushes the oldest out.
    private fun flushAccessUnitLocked() {
        try {
            if (!accessUnitHasVcl || codec == null) return
            val frame = AccessUnit(
                parameterSets = if (accessUnitIsKeyframe) parameterSetsForCurrentCodec() else emptyList(),
                nals = accessUnit.toList()
            )
            pendingAccessUnits.add(frame)
            while (pendingAccessUnits.size > MAX_PENDING_ACCESS_UNITS) {
                pendingAccessUnits.removeFirstOrNull()
            }
            accessUnitCount += 1
            lock.notifyAll()
        } finally {
            accessUnit.clear()
            accessUnitHasVcl = false
            accessUnitIsKeyframe = false
        }
    }

    // Does nothing without a surface or a full parameter set for type. Otherwise the old codec and
    // every queued unit go, since those units were built for it. The format uses a fixed
    // 1920x1080, and the shown size comes later from the output format. H.264 sends SPS as csd-0
    // and PPS as csd-1, and H.265 sends all three concatenated in csd-0, each with a start code.
    private fun configureCodecLocked(type: CodecType) {
        val targetSurface = surface ?: return
        when (type) {
            CodecType.H264 -> if (h264Sps == null || h264Pps == null) return
            CodecType.H265 -> if (h265Vps == null || h265Sps == null || h265Pps == null) return
        }

        releaseCodecLocked()
        pendingAccessUnits.clear()
        reconfigureCount += 1

        val format = MediaFormat.createVideoFormat(type.mime, 1920, 1080).apply {
            when (type) {
                CodecType.H264 -> {
                    setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(h264Sps ?: return)))
                    setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(h264Pps ?: return)))
                }

                CodecType.H265 -> {
                    val csd = concat(
                        withStartCode(h265Vps ?: return),
                        withStartCode(h265Sps ?: return),
                        withStartCode(h265Pps ?: return)
                    )
                    setByteBuffer("csd-0", ByteBuffer.wrap(csd))
                }
            }
        }

        // Falls back to createDecoderByType when no listed decoder supports the mime type.
        val info = selectDecoder(type.mime)
        val newCodec = info?.let { MediaCodec.createByCodecName(it.name) }
            ?: MediaCodec.createDecoderByType(type.mime)
        decoderName = newCodec.name
        // On failure the exception leaves through setSurface or append, with codec null and
        // codecType unchanged.
        try {
            newCodec.configure(format, targetSurface, null, 0)
            newCodec.start()
        } catch (e: Exception) {
            // A codec that fails to configure or start is released before the error goes on.
            newCodec.release()
            throw e
        }

        // The generation is raised only after a successful start, so the worker's next snapshot
        // pairs the new codec with a new number.
        codec = newCodec
        codecGeneration += 1
        codecType = type
        publishStatsLocked(false, force = true)
        publishDiagnosticsLocked(force = true)
    }

    // The half-built picture is flushed and then the queue is cleared, so it is discarded with
    // everything else. The other family's sets, the size and the display state are reset before
    // configuring.
    private fun switchCodecLocked(type: CodecType) {
        flushAccessUnitLocked()
        pendingAccessUnits.clear()
        accessUnit.clear()
        accessUnitHasVcl = false
        accessUnitIsKeyframe = false

        when (type) {
            CodecType.H264 -> {
                h265Vps = null
                h265Sps = null
                h265Pps = null
            }

            CodecType.H265 -> {
                h264Sps = null
                h264Pps = null
            }
        }

        videoWidth = 0
        videoHeight = 0
        displaying = false
        lastFrameDisplayedAt = 0L
        configureCodecLocked(type)
        // Without a surface no codec is made and the type stays unset, so every NAL comes back
        // here; a keyframe is asked for only once a codec exists.
        if (codec == null) return

        // Asking here also restarts the checkHealth cooldown.
        val now = SystemClock.elapsedRealtime()
        lastKeyframeRequestAt = now
        onNeedsKeyframe()
    }

    // A running codec of the same type is kept.
    private fun configureCodecIfNeededLocked(type: CodecType) {
        if (codec != null && codecType == type) return
        configureCodecLocked(type)
    }

    // The worker waits up to 250 ms at a time for a unit, snapshots the codec and its generation
    // under the lock, and makes all MediaCodec calls outside it, so appends are not blocked by
    // decoding. A unit taken while no codec exists is dropped, and the loop returns only once
    // running is false.
    private fun drainLoop() {
        val info = MediaCodec.BufferInfo()

        while (true) {
            val accessUnit = synchronized(lock) {
                while (running && pendingAccessUnits.isEmpty()) {
                    lock.wait(250)
                }
                if (!running) return
                pendingAccessUnits.removeFirstOrNull()
            } ?: continue

            val currentCodec = synchronized(lock) {
                codec?.let { it to codecGeneration }
            } ?: continue

            val (mediaCodec, generation) = currentCodec
            try {
                val decodeCpuStart = Debug.threadCpuTimeNanos()
                // Skip units whose codec was replaced while they were queued.
                val stale = synchronized(lock) {
                    generation != codecGeneration || mediaCodec !== codec
                }
                if (stale) continue

                // The timeout is in microseconds, so this waits up to 10 ms; if no buffer frees,
                // the unit, already off the queue, is not retried. The presentation time is the
                // current monotonic time in microseconds.
                val inputIndex = mediaCodec.dequeueInputBuffer(10_000)
                if (inputIndex >= 0) {
                    val input = mediaCodec.getInputBuffer(inputIndex)
                    val size = input?.let {
                        it.clear()
                        accessUnit.writeTo(it)
                    } ?: 0
                    if (size > 0) {
                        mediaCodec.queueInputBuffer(inputIndex, 0, size, System.nanoTime() / 1_000, 0)
                    }
                }

                // Output is polled without waiting; a format change updates the size and polls
                // again, and any other negative index ends this round.
                var outputIndex = mediaCodec.dequeueOutputBuffer(info, 0)
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    synchronized(lock) {
                        updateVideoSizeLocked(mediaCodec.outputFormat)
                        publishStatsLocked(false, force = true)
                        publishDiagnosticsLocked(force = true)
                    }
                    outputIndex = mediaCodec.dequeueOutputBuffer(info, 0)
                }

                while (outputIndex >= 0) {
                    // render set to true sends the buffer to the surface, and each one counts as a
                    // displayed frame for stats and checkHealth.
                    mediaCodec.releaseOutputBuffer(outputIndex, true)
                    synchronized(lock) {
                        displaying = true
                        lastFrameDisplayedAt = SystemClock.elapsedRealtime()
                        outputFrameCount += 1
                        frameWindowFrames += 1
                        updateRatesLocked()
                        publishStatsLocked(false)
                    }
                    outputIndex = mediaCodec.dequeueOutputBuffer(info, 0)
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        synchronized(lock) {
                            updateVideoSizeLocked(mediaCodec.outputFormat)
                            publishStatsLocked(false, force = true)
                            publishDiagnosticsLocked(force = true)
                        }
                        outputIndex = mediaCodec.dequeueOutputBuffer(info, 0)
                    }
                }
                recordCodecCpu(Debug.threadCpuTimeNanos() - decodeCpuStart)
            } catch (e: Exception) {
                // If the generation moved on, the error belongs to a replaced codec and is
                // ignored. Otherwise the codec goes and codecType is cleared, so the next NAL
                // finds the stored sets complete and a different type, and processNal
                // reconfigures; a keyframe is asked for outside the lock.
                val shouldRecover = synchronized(lock) {
                    if (generation != codecGeneration) {
                        false
                    } else {
                        decoderErrorCount += 1
                        releaseCodecLocked()
                        codecGeneration += 1
                        codecType = null
                        displaying = false
                        publishDiagnosticsLocked(force = true)
                        true
                    }
                }
                if (shouldRecover) {
                    onNeedsKeyframe()
                }
            }
        }
    }

    // Closes each one-second window that has elapsed. Example: 250,000 bytes over 1,000 ms give
    // 2,000,000 bit/s, and 30 frames over 1,000 ms give 30.0 fps.
    private fun updateRatesLocked() {
        val now = SystemClock.elapsedRealtime()
        val bitrateElapsed = now - bitrateWindowStartedAt
        if (bitrateElapsed >= 1000) {
            bitrate = bitrateWindowBytes * 8.0 * 1000.0 / bitrateElapsed
            bitrateWindowBytes = 0
            bitrateWindowStartedAt = now
        }

        val frameElapsed = now - frameWindowStartedAt
        if (frameElapsed >= 1000) {
            frameRate = frameWindowFrames * 1000.0 / frameElapsed
            frameWindowFrames = 0
            frameWindowStartedAt = now
        }
    }

    // Closes the bitrate window from the incoming side, so bitrate keeps updating while nothing is
    // rendered.
    private fun updateIncomingBitrateLocked() {
        val now = SystemClock.elapsedRealtime()
        val bitrateElapsed = now - bitrateWindowStartedAt
        if (bitrateElapsed < 1000) return

        bitrate = bitrateWindowBytes * 8.0 * 1000.0 / bitrateElapsed
        bitrateWindowBytes = 0
        bitrateWindowStartedAt = now
        publishStatsLocked(false)
    }

    // Sends at once when forced or when codec, size, displaying or waiting changed; otherwise at
    // most every STATS_PUBLISH_INTERVAL_MS, so frame rate and bitrate alone go out at most four
    // times a second.
    private fun publishStatsLocked(waiting: Boolean, force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        val codecName = codecType?.label
        val changed = codecName != lastPublishedCodecName ||
            videoWidth != lastPublishedVideoWidth ||
            videoHeight != lastPublishedVideoHeight ||
            displaying != lastPublishedDisplaying ||
            waiting != lastPublishedWaiting

        if (!force && !changed && now - lastStatsPublishAt < STATS_PUBLISH_INTERVAL_MS) return

        lastStatsPublishAt = now
        lastPublishedCodecName = codecName
        lastPublishedVideoWidth = videoWidth
        lastPublishedVideoHeight = videoHeight
        lastPublishedDisplaying = displaying
        lastPublishedWaiting = waiting

        onStatsChanged(
            codecName,
            videoWidth,
            videoHeight,
            frameRate,
            bitrate,
            displaying,
            waiting
        )
    }

    // Crop bounds are inclusive, hence the +1: crop-left 0 and crop-right 1919 give 1920. Without
    // both crop keys the plain width or height is used, and non-positive results keep the old
    // size.
    private fun updateVideoSizeLocked(format: MediaFormat) {
        val width = if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
            format.getInteger("crop-right") - format.getInteger("crop-left") + 1
        } else {
            format.getInteger(MediaFormat.KEY_WIDTH)
        }
        val height = if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1
        } else {
            format.getInteger(MediaFormat.KEY_HEIGHT)
        }

        if (width > 0 && height > 0) {
            videoWidth = width
            videoHeight = height
        }
    }

    // Skipped entirely when diagnostics are disabled; otherwise throttled to once a second unless
    // forced.
    private fun publishDiagnosticsLocked(force: Boolean = false) {
        if (!isDiagnosticsEnabled()) return

        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastDiagnosticsAt < 1000) return
        lastDiagnosticsAt = now
        val type = codecType?.label ?: "no-codec"
        val decoder = decoderName.ifBlank { "no-decoder" }
        onDiagnosticsChanged(
            "dec:$type hw:$decoder parse:${formatCpu(parserCpuPercent)} codec:${formatCpu(codecCpuPercent)} " +
                "nal:$nalCount au:$accessUnitCount out:$outputFrameCount err:$decoderErrorCount " +
                "cfg:$reconfigureCount last:$lastNalText"
        )
    }

    // Errors from stop and release are swallowed so a codec in an error state can still be
    // dropped; codec is nulled in every case, and codecGeneration is not touched.
    private fun releaseCodecLocked() {
        try {
            codec?.stop()
        } catch (e: Exception) {
        }
        try {
            codec?.release()
        } catch (e: Exception) {
        }
        codec = null
        decoderName = ""
    }

    private fun withStartCode(unit: ByteArray): ByteArray {
        return byteArrayOf(0, 0, 0, 1) + unit
    }

    // Only the sets present are included, and the list is empty while no codec type is set.
    private fun parameterSetsForCurrentCodec(): List<ByteArray> {
        return when (codecType ?: return emptyList()) {
            CodecType.H264 -> listOfNotNull(h264Sps, h264Pps)
            CodecType.H265 -> listOfNotNull(h265Vps, h265Sps, h265Pps)
        }
    }

    // Reads first_mb_in_slice, the first Exp-Golomb value after the one-byte header, or null when
    // there is no payload.
    private fun h264FirstMacroblock(unit: ByteArray): Int? {
        if (unit.size <= 1) return null
        return H264RbspBitReader(unit, index = 1).readUnsignedExpGolomb()
    }

    // Reads bits most significant first, starting at index and dropping emulation prevention
    // bytes.
    private class H264RbspBitReader(private val bytes: ByteArray, private var index: Int) {
        private var currentByte = 0
        private var bitsRemaining = 0
        private var zeroCount = 0

        /**
         * Counts zeros up to the first 1, then reads that many more bits below an implicit leading
         * 1. Example: byte 0x88 starts with 1, so the result is 0; byte 0x40 gives one zero, then
         * bit 0, suffix binary 10 = 2, result 1. Returns null when bytes run out or after 32
         * zeros.
         */
        fun readUnsignedExpGolomb(): Int? {
            var leadingZeros = 0
            while (true) {
                val bit = readBit() ?: return null
                if (bit == 1) break
                leadingZeros += 1
                if (leadingZeros >= 32) return null
            }

            var suffix = 1
            repeat(leadingZeros) {
                val bit = readBit() ?: return null
                suffix = (suffix shl 1) or bit
            }
            return suffix - 1
        }

        /**
         * Refills from nextByte when the current byte is used up, and returns null at the end of
         * the data.
         */
        private fun readBit(): Int? {
            if (bitsRemaining == 0) {
                val next = nextByte() ?: return null
                currentByte = next
                bitsRemaining = 8
            }
            bitsRemaining -= 1
            return currentByte shr bitsRemaining and 1
        }

        // Returns the next RBSP byte, skipping emulation prevention bytes (00 00 03).
        private fun nextByte(): Int? {
            while (index < bytes.size) {
                val value = bytes[index].toInt() and 0xff
                index += 1
                // zeroCount is capped at 2 and reset after a skipped 03, so 00 00 03 00 00 03
                // drops both 03 bytes.
                if (zeroCount >= 2 && value == 3) {
                    zeroCount = 0
                    continue
                }
                zeroCount = if (value == 0) min(zeroCount + 1, 2) else 0
                return value
            }
            return null
        }
    }

    // Joins the arrays in argument order into one array of exactly their total size.
    private fun concat(vararg arrays: ByteArray): ByteArray {
        var size = 0
        for (array in arrays) size += array.size
        val result = ByteArray(size)
        var offset = 0
        for (array in arrays) {
            System.arraycopy(array, 0, result, offset, array.size)
            offset += array.size
        }
        return result
    }

    // Negative deltas count as zero.
    private fun recordParserCpu(nanos: Long) {
        synchronized(lock) {
            parserCpuWindowNanos += nanos.coerceAtLeast(0L)
            updateCpuWindowLocked(SystemClock.elapsedRealtime(), parser = true)
        }
    }

    private fun recordCodecCpu(nanos: Long) {
        synchronized(lock) {
            codecCpuWindowNanos += nanos.coerceAtLeast(0L)
            updateCpuWindowLocked(SystemClock.elapsedRealtime(), parser = false)
        }
    }

    // Converts the window's CPU nanoseconds into a percentage of its wall milliseconds. Example:
    // 50,000,000 ns over 1,000 ms is 50 ms, or 5%. A window closes only when new CPU time is
    // recorded.
    private fun updateCpuWindowLocked(now: Long, parser: Boolean) {
        if (parser) {
            val elapsed = now - parserCpuWindowStartedAt
            if (elapsed >= 1000) {
                parserCpuPercent = parserCpuWindowNanos / 1_000_000.0 * 100.0 / elapsed
                parserCpuWindowNanos = 0L
                parserCpuWindowStartedAt = now
            }
        } else {
            val elapsed = now - codecCpuWindowStartedAt
            if (elapsed >= 1000) {
                codecCpuPercent = codecCpuWindowNanos / 1_000_000.0 * 100.0 / elapsed
                codecCpuWindowNanos = 0L
                codecCpuWindowStartedAt = now
            }
        }
    }

    // Whole percent with Locale.US, so the text does not depend on the device locale.
    private fun formatCpu(value: Double): String {
        return "%.0f%%".format(Locale.US, value)
    }

    // Prefers a hardware decoder, falling back to any decoder for the mime type.
    private fun selectDecoder(mime: String): MediaCodecInfo? {
        // Only regular non-encoders whose supported types match mime, ignoring case, are kept;
        // list order decides among equals.
        val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .codecInfos
            .asSequence()
            .filter { !it.isEncoder }
            .filter { info -> info.supportedTypes.any { it.equals(mime, ignoreCase = true) } }
            .toList()

        return infos.firstOrNull { !it.isSoftwareDecoder() } ?: infos.firstOrNull()
    }

    // From API 29 a true platform flag settles it; otherwise the name is checked for the listed
    // prefixes or the word software.
    private fun MediaCodecInfo.isSoftwareDecoder(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isSoftwareOnly) return true
        val codecName = name.lowercase(Locale.US)
        return codecName.startsWith("omx.google.") ||
            codecName.startsWith("c2.android.") ||
            codecName.contains("software")
    }

    companion object {
        /**
         * The waiting state and keyframe requests both use a two-second threshold.
         */
        private const val MAX_PENDING_ACCESS_UNITS = 4
        private const val KEYFRAME_COOLDOWN_MS = 2_000L
        private const val WAITING_OVERLAY_DELAY_MS = 2_000L
        private const val STATS_PUBLISH_INTERVAL_MS = 250L

        /**
         * Gives megabits with one decimal, so 2,000,000 becomes "2.0 Mbps"; zero or negative input
         * gives "0 Mbps".
         */
        fun formatBitrate(bitsPerSecond: Double): String {
            if (bitsPerSecond <= 0) return "0 Mbps"
            return String.format(Locale.US, "%.1f Mbps", bitsPerSecond / 1_000_000.0)
        }
    }
}
