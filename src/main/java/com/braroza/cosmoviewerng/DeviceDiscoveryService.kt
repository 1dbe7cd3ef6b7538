/*
 * Discovers devices on the local network over UDP and keeps one selected device connected. A
 * single DatagramChannel is bound to an ephemeral port. A receiver thread parses every incoming
 * frame that starts with 'R' into device announcements, JSON answers, status or video, and a
 * one-second timer either keeps the active device alive or broadcasts discovery. Video reaches the
 * VideoDecoder either straight from UDP or from two TCP clients, with an automatic switch to TCP
 * when no UDP video arrives. Every state change goes through updateState and is posted to the main
 * thread through onStateChanged. start() must come before connect(), and stop() tears everything
 * down.
 */
package com.braroza.cosmoviewerng

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Fields are touched from the receiver thread, the timer thread, short-lived worker threads and
 * the caller's thread. Only packet sends, activeDevice writes and gamepadSession are serialized by
 * sendLock, and only state by the monitor of this object.
 */
class DeviceDiscoveryService(context: Context) {
    /**
     * One thread's entry from /proc/self/task/<tid>/stat, where cpuTicks is utime plus stime in
     * clock ticks.
     */
    private data class ThreadCpuSample(
        val tid: Int,
        val name: String,
        val cpuTicks: Long
    )

    private val appContext = context.applicationContext
    internal val settings = AppSettings(appContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Gates three things: start() so that a second call is a no-op, the receiver loop, and gamepad
     * sends, which are refused once it is false.
     */
    private val running = AtomicBoolean(false)
    /**
     * Only the receiver thread fills this buffer, and parsePacket reads it in place, so each
     * received datagram overwrites the previous one. Anything kept past one parse is copied with
     * copyOfRange first.
     */
    private val receiveBuffer = ByteArray(65535)
    /**
     * Main video stream client, started on port 5252 by startTcpVideo.
     */
    private val tcpVideoClient = TcpVideoClient()
    /**
     * Second TCP client on port 5254; its data is discarded by TcpVideoDataSink.
     */
    private val tcpCamVideoClient = TcpVideoClient()
    /**
     * Not reference counted, so a single release undoes any number of acquires. The lock is null
     * when no WifiManager is available, and every use is null-safe.
     */
    private val multicastLock: WifiManager.MulticastLock? =
        (appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createMulticastLock("CosmoViewerNGDiscovery")
            ?.apply {
                setReferenceCounted(false)
            }

    /**
     * The socket belonging to channel. Sends try the channel first and use this socket as the
     * fallback path.
     */
    private var socket: DatagramSocket? = null
    private var channel: DatagramChannel? = null
    private var receiverThread: Thread? = null
    private var timer: Timer? = null
    /**
     * A null value means searching; tick() switches between keepalive and discovery on it.
     */
    private var activeDevice: DiscoveredDevice? = null
    /**
     * Resolved once at connect time so that the receiver's fast video path compares InetAddress
     * objects instead of formatting host strings. If resolution fails it stays null, and video
     * then takes the slower host-string path.
     */
    private var activeDeviceAddress: InetAddress? = null
    private var activeDeviceConnectedAt = 0L
    /**
     * Refreshed by packets from the active host; tick() disconnects once it is more than 3 000 ms
     * old.
     */
    private var activeDeviceLastSeen = 0L
    /**
     * Incremented only under sendLock and written into header bytes 4 to 7, so counter order
     * matches send order. It wraps on Int overflow.
     */
    private var packetCounter = 0
    private val sendLock = Any()
    /**
     * Bumped by start, stop, connect and disconnect. A GamepadDestination captured before any of
     * these carries an old session and is rejected by sendJoystickPayload.
     */
    private var gamepadSession = 0L
    private var useTcpVideo = false
    /**
     * Limits the automatic UDP-to-TCP switch to once per connection; cleared by connect and
     * disconnect.
     */
    private var didAutoFallbackToTcp = false
    /**
     * Video and payload-type counters that feed diagnosticsText; they are zeroed by
     * resetStreamCounters on each connect.
     */
    private var udpVideoPackets = 0
    private var udpVideoBytes = 0L
    private var tcpVideoPackets = 0
    private var tcpVideoBytes = 0L
    private var activePayload0Packets = 0
    private var activePayload1Packets = 0
    private var activePayload3Packets = 0
    private var activeOtherPackets = 0
    private var lastDiagnosticsPublishAt = 0L
    /**
     * The last config request, resent by each tick until an answer clears it or the retries run
     * out.
     */
    private var pendingSettingsCommand: String? = null
    private var pendingSettingsRetries = 0
    /**
     * Baselines for sampleAppCpuUsage; each sample replaces them, so a reading covers only the
     * time since the previous call.
     */
    private var lastCpuSampleMs = Process.getElapsedCpuTime()
    private var lastCpuSampleWallMs = System.nanoTime() / 1_000_000L
    private var lastThreadCpuSampleWallMs = lastCpuSampleWallMs
    /**
     * Per-thread tick totals from the previous sampleThreadCpuUsage call, keyed by tid.
     */
    private var lastThreadCpuTicks: Map<Int, Long> = emptyMap()
    /**
     * Always invoked on the main thread through mainHandler, in the order the updates were posted.
     */
    var onStateChanged: ((UiState) -> Unit)? = null
    /**
     * Written only inside updateState under synchronized(this). Other reads take a snapshot
     * without the lock.
     */
    private var state = UiState()

    /**
     * Decoder reports are turned into state reducers. The decoder can ask for a keyframe through
     * requestKeyframe, and the overlay flag is read through the lambda on each call rather than
     * captured once.
     */
    val videoDecoder = VideoDecoder(
        { codec, width, height, fps, bitrate, displaying, waiting ->
            updateState(VideoDecoderStateUpdate(codec, width, height, fps, bitrate, displaying, waiting))
        },
        { diagnostics ->
            updateState(VideoDecoderDiagnosticsUpdate(diagnostics))
        },
        ::requestKeyframe,
        { settings.showDebugOverlay }
    )

    fun start() {
        // compareAndSet makes a repeated start() return at once while the service is already
        // running.
        if (!running.compareAndSet(false, true)) {
            return
        }

        synchronized(sendLock) {
            gamepadSession += 1
        }
        // A failed acquire is ignored; broadcasts are still sent, but on some devices replies may
        // not arrive without the lock.
        try {
            multicastLock?.acquire()
        } catch (e: Exception) {
        }
        val newChannel = DatagramChannel.open()
        val newSocket = newChannel.socket()
        newSocket.reuseAddress = true
        newSocket.broadcast = true
        // Asks for a large kernel receive buffer so that bursts of UDP video are less likely to be
        // dropped between receive calls; the OS may grant less.
        newSocket.receiveBufferSize = 4 * 1024 * 1024
        newSocket.soTimeout = 500
        // Port 0 lets the OS choose the local port. Devices answer to whatever port the discovery
        // and keepalive packets came from.
        newSocket.bind(InetSocketAddress(0))
        socket = newSocket
        channel = newChannel

        // The loop exits only when running is false. Every exception, including the one raised
        // when stop() closes the channel under a blocked receive, is swallowed so the loop
        // re-checks the flag.
        receiverThread = thread(name = "device-discovery") {
            val packet = ByteBuffer.wrap(receiveBuffer)
            while (running.get()) {
                try {
                    (packet as Buffer).clear()
                    val sender = newChannel.receive(packet) as? InetSocketAddress ?: continue
                    // After receive, position() equals the datagram length. Datagrams longer than
                    // 65535 bytes are cut to the buffer size.
                    val length = packet.position()
                    parsePacket(length, sender.address, sender.port)
                } catch (e: Exception) {
                }
            }
        }

        // The first tick comes 500 ms after start and then one every 1 000 ms, all on the timer's
        // own thread.
        timer = Timer("device-discovery-timer").also {
            it.scheduleAtFixedRate(
                object : TimerTask() {
                    override fun run() = tick()
                },
                500,
                1_000
            )
        }
        updateState { it.copy(isSearching = true, lastStatusText = "Listening on UDP/5252") }
    }

    fun stop() {
        synchronized(sendLock) {
            // Clearing running inside sendLock means a joystick send already holding the lock
            // finishes first, and any later one sees false.
            running.set(false)
            gamepadSession += 1
        }
        timer?.cancel()
        timer = null
        // Interrupt alone does not unblock a channel receive; closing the channel just below is
        // what makes the loop's receive throw.
        receiverThread?.interrupt()
        receiverThread = null
        channel?.close()
        channel = null
        socket?.close()
        socket = null
        tcpVideoClient.stop()
        tcpCamVideoClient.stop()
        videoDecoder.reset()
        try {
            // Releases only a held lock, so stop() without a successful acquire does nothing here.
            if (multicastLock?.isHeld == true) {
                multicastLock.release()
            }
        } catch (e: Exception) {
        }
        updateState(StoppedStateReducer)
    }

    /**
     * Discovery is sent on a new thread, so the caller never performs network I/O.
     */
    fun searchNow() {
        thread(name = "manual-search") {
            sendDiscovery()
        }
    }

    fun connect(device: DiscoveredDevice) {
        // The decoder is reset first so that frames still buffered from a previous device are not
        // mixed into the new stream.
        videoDecoder.reset()
        synchronized(sendLock) {
            activeDevice = device
            gamepadSession += 1
        }
        // Resolved on the caller's thread.
        activeDeviceAddress = runCatching { InetAddress.getByName(device.host) }.getOrNull()
        activeDeviceConnectedAt = System.currentTimeMillis()
        // Setting lastSeen to connectedAt gives the device 3 s to answer before tick()
        // disconnects, and 4.5 s before the TCP fallback is considered.
        activeDeviceLastSeen = activeDeviceConnectedAt
        useTcpVideo = settings.useTcpVideo
        didAutoFallbackToTcp = false
        resetStreamCounters()
        updateState(ConnectStateUpdate(device, this))
        // Sends leave the caller's thread (the main thread, where Android forbids network use).
        thread(name = "device-connect") {
            sendAlive(device)
            requestKeyframe()
        }
        // With TCP chosen, the streams start at once. With UDP, a second keyframe request follows
        // after 1 s, but only if the same device id is still active.
        if (useTcpVideo) {
            startTcpVideo(device)
        } else {
            mainHandler.postDelayed({
                if (activeDevice?.id == device.id) {
                    thread(name = "keyframe-request") { requestKeyframe() }
                }
            }, 1_000)
        }
    }

    fun disconnect() {
        // The gone packet is sent before activeDevice is cleared, because sendGone needs that
        // device's host and port.
        activeDevice?.let { sendGone(it) }
        synchronized(sendLock) {
            activeDevice = null
            gamepadSession += 1
        }
        activeDeviceAddress = null
        activeDeviceLastSeen = 0L
        activeDeviceConnectedAt = 0L
        useTcpVideo = false
        didAutoFallbackToTcp = false
        pendingSettingsCommand = null
        pendingSettingsRetries = 0
        tcpVideoClient.stop()
        tcpCamVideoClient.stop()
        videoDecoder.reset()
        updateState(DisconnectStateUpdate)
        // Searching is shown and discovery is sent immediately instead of waiting for the next
        // tick.
        updateState(SearchingUpdate)
        sendDiscovery()
    }

    /**
     * Returns the send result text, which starts with "error:" on failure or when no device is
     * selected. The send runs synchronously on the caller's thread.
     */
    fun sendStringCommand(command: String): String {
        val device = activeDevice ?: run {
            updateState(NoActiveDeviceUpdate)
            return "error: no active device"
        }
        return sendPacket(command.toByteArray(Charsets.UTF_8), device.host, device.port).message
    }

    fun sendBinaryCommand(type: Int, value1: Short, value2: Short = 0, value3: Short = 0) {
        val payload = byteArrayOf()
        activeDevice?.let { sendPacket(payload, it.host, it.port) }
    }

    /**
     * Takes host, port and session as one consistent snapshot under sendLock. It returns null when
     * stopped or when no device is selected.
     */
    internal fun gamepadDestination(): GamepadDestination? {
        synchronized(sendLock) {
            if (!running.get()) {
                return null
            }
            return activeDevice?.let {
                GamepadDestination(it.host, it.port, gamepadSession)
            }
        }
    }

    internal fun sendJoystickPayload(destination: GamepadDestination, payload: ByteArray) {
        // The destination is checked against the live device and session under the same lock the
        // senders use, so a payload built for an earlier connection is silently dropped.
        synchronized(sendLock) {
            val device = activeDevice
                ?: return
            // Drop payloads addressed to a previous session or device
            if (
                running.get() &&
                destination.session == gamepadSession &&
                destination.host == device.host &&
                destination.port == device.port
            ) {
                // Success logging is off, so no hex strings are built for each input packet.
                sendPacket(payload, device.host, device.port, logSuccess = false)
            }
        }
    }

    fun requestDeviceInfo() {
        requestDeviceSettingsConfig("info")
    }

    /**
     * Arms the retry. The command is sent once now, and each following tick resends it while
     * retries remain: 10 resends, so about 11 seconds pass before tick reports a timeout, unless a
     * config_answer or a JSON reply without cmd arrives first.
     */
    fun requestDeviceSettingsConfig(chapter: String) {
        val command = makeJsonCommand("config_request", chapter)
        pendingSettingsCommand = command
        pendingSettingsRetries = 10
        sendCommandAsync(command)
    }

    fun requestDeviceSettingsConfig(
        chapter: String,
        value: String,
        value2: String = ""
    ) {
        // Built with JSONObject, so quotes or backslashes in the values are escaped rather than
        // breaking the command.
        val command = JSONObject()
            .put("cmd", "config_request")
            .put("param", chapter)
            .put("value", value)
            .put("value2", value2)
            .toString()
        pendingSettingsCommand = command
        pendingSettingsRetries = 10
        sendCommandAsync(command)
    }

    fun sendDeviceSettingsCommand(command: String, onResult: ((String) -> Unit)? = null) {
        // Clears any armed config request so its retries stop; this command itself is sent once
        // and never retried.
        pendingSettingsCommand = null
        pendingSettingsRetries = 0
        sendCommandAsync(command, onResult)
    }

    private fun sendCommandAsync(command: String, onResult: ((String) -> Unit)? = null) {
        // Sends on a worker thread, and the optional callback gets the result text on the main
        // thread.
        thread(name = "device-command-send") {
            val result = sendStringCommand(command)
            if (!result.startsWith("")) {
                updateState(SendCommandFailedUpdate)
            }
            onResult?.let { callback ->
                mainHandler.post { callback(result) }
            }
        }
    }

    internal fun settings(): AppSettings = settings

    /**
     * Runs once per second on the timer thread. With a device it sends a keepalive, resends a
     * pending config request, checks decoder health, samples CPU, considers the TCP fallback,
     * throttles diagnostics and enforces the 3 s silence timeout. Without a device it broadcasts
     * discovery and drops devices not seen for 5 s.
     */
    private fun tick() {
        val device = activeDevice
        if (device != null) {
            sendAlive(device)
            sendPendingSettingsRequestIfNeeded()
            videoDecoder.checkHealth()
            sampleAppCpuUsage()?.let { cpuPercent ->
                updateState(TickCpuUsageReducer(cpuPercent, this))
            }
            maybeAutoFallbackToTcp(device)
            publishDiagnosticsIfNeeded(force = false)
            if (System.currentTimeMillis() - activeDeviceLastSeen > 3_000) {
                disconnect()
            }
        } else {
            sendDiscovery()
            removeExpiredDevices()
        }
    }

    /**
     * Process CPU time divided by wall time since the last call. For example, 450 ms of CPU over 1
     * 000 ms of wall time gives 45.0, and several busy cores can push the value past 100.
     * Baselines are updated even when null is returned for a non-positive wall delta or a negative
     * CPU delta.
     */
    private fun sampleAppCpuUsage(): Double? {
        val nowCpuMs = Process.getElapsedCpuTime()
        val nowWallMs = System.nanoTime() / 1_000_000L
        val cpuDeltaMs = nowCpuMs - lastCpuSampleMs
        val wallDeltaMs = nowWallMs - lastCpuSampleWallMs
        lastCpuSampleMs = nowCpuMs
        lastCpuSampleWallMs = nowWallMs
        if (wallDeltaMs <= 0L || cpuDeltaMs < 0L) {
            return null
        }
        return (cpuDeltaMs * 100.0 / wallDeltaMs).coerceAtLeast(0.0)
    }

    /**
     * Returns "thr unavailable" when no thread can be read, and "thr sampling" on the first call
     * because there is no earlier map yet. Threads that are new since the previous call or used no
     * CPU are skipped. At 100 ticks per second, 25 ticks over 1 000 ms gives 250 ms, which is 25%.
     * At most four entries are kept, in the order set by CpuUsageDescendingComparator.
     */
    internal fun sampleThreadCpuUsage(): String {
        val nowWallMs = System.nanoTime() / 1_000_000L
        val wallDeltaMs = nowWallMs - lastThreadCpuSampleWallMs
        val nowTicks = readThreadCpuTicks()
        val previousTicks = lastThreadCpuTicks
        lastThreadCpuTicks = nowTicks.associate { it.tid to it.cpuTicks }
        lastThreadCpuSampleWallMs = nowWallMs
        if (nowTicks.isEmpty()) {
            return "thr unavailable"
        }
        if (wallDeltaMs <= 0L || previousTicks.isEmpty()) {
            return "thr sampling"
        }
        val usages = nowTicks.mapNotNull { sample ->
            val previousTick = previousTicks[sample.tid] ?: return@mapNotNull null
            val deltaTicks = sample.cpuTicks - previousTick
            if (deltaTicks <= 0L) {
                return@mapNotNull null
            }
            val cpuMs = deltaTicks.toDouble() * 1_000.0 / CLOCK_TICKS_PER_SECOND
            ThreadCpuUsage(
                name = sample.name,
                cpuPercent = cpuMs * 100.0 / wallDeltaMs.toDouble()
            )
        }.sortedWith(CpuUsageDescendingComparator()).take(4)
        if (usages.isEmpty()) {
            return ""
        }
        return "" + usages.joinToString(" ", transform = CpuUsageLabel)
    }

    /**
     * Numeric directory names under /proc/self/task are thread ids. If any read throws, for
     * example because a thread exits between listing and reading, the whole sample becomes an
     * empty list.
     */
    private fun readThreadCpuTicks(): List<ThreadCpuSample> {
        return try {
            File("/proc/self/task").listFiles()
                ?.mapNotNull { entry ->
                    val tid = entry.name.toIntOrNull() ?: return@mapNotNull null
                    val statText = File(entry, "stat").readText()
                    parseThreadStat(tid, statText)
                }
                .orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun parseThreadStat(tid: Int, stat: String): ThreadCpuSample? {
        // The thread name is enclosed in parentheses and may itself contain spaces
        val nameStart = stat.indexOf('(')
        // lastIndexOf is used so that a ')' inside the thread name does not cut the name short.
        val nameEnd = stat.lastIndexOf(')')
        if (nameStart < 0 || nameEnd <= nameStart) {
            return null
        }
        val name = stat.substring(nameStart + 1, nameEnd)
        val fields = stat.substring(nameEnd + 2).split(*charArrayOf())
        if (fields.size <= 12) {
            return null
        }
        // Counting from the state field right after the name, indexes 11 and 12 are stat fields 14
        // and 15, utime and stime, both in clock ticks.
        val utime = fields[11].toLongOrNull() ?: return null
        val stime = fields[12].toLongOrNull() ?: return null
        return ThreadCpuSample(tid, name, utime + stime)
    }

    /**
     * A configured direct host replaces broadcasting completely. With auto discovery off and no
     * direct host, nothing is sent and only the state changes.
     */
    private fun sendDiscovery() {
        val payload = byteArrayOf()
        directDiscoveryAddress()?.let { address ->
            sendDiscoveryPacket(payload, address)
            updateState(SearchingDirectHostUpdate)
            return
        }
        if (!settings.autoDiscoveryEnabled) {
            updateState(DiscoveryDisabledUpdate)
            return
        }
        val targets = broadcastAddresses().ifEmpty {
            listOf(InetSocketAddress(InetAddress.getByName(""), DISCOVERY_PORT))
        }
        targets.forEach { sendDiscoveryPacket(payload, it) }
        updateState(SearchingLocalNetworksUpdate)
    }

    private fun directDiscoveryAddress(): InetSocketAddress? {
        if (!settings.directDiscoveryEnabled) return null
        val raw = settings.directDiscoveryHost.trim()
        if (raw.isEmpty()) return null
        val parts = raw.split(":", limit = 2)
        return try {
            val host = parts[0].trim()
            val port = parts.getOrNull(1)?.trim()?.toInt() ?: DISCOVERY_PORT
            InetSocketAddress(InetAddress.getByName(host), port)
        } catch (e: Exception) {
            updateState(DirectAddressInvalidUpdate(raw))
            null
        }
    }

    /**
     * Collects the IPv4 broadcast address of every up, non-loopback interface, deduplicated by
     * address text. An exception keeps whatever was gathered before it.
     */
    private fun broadcastAddresses(): List<InetSocketAddress> {
        val addresses = mutableListOf<InetSocketAddress>()
        try {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .forEach { networkInterface ->
                    networkInterface.interfaceAddresses.forEach { interfaceAddress ->
                        val broadcast = interfaceAddress.broadcast
                        if (broadcast is Inet4Address) {
                            addresses.add(InetSocketAddress(broadcast, DISCOVERY_PORT))
                        }
                    }
                }
        } catch (e: Exception) {
        }
        return addresses.distinctBy { it.address.hostAddress }
    }

    /**
     * Discovery frames go out as given, with no 'R' header added. After stop() both channel and
     * socket are null, so nothing is sent.
     */
    private fun sendDiscoveryPacket(payload: ByteArray, destination: InetSocketAddress) {
        try {
            val activeChannel = channel
            if (activeChannel != null) {
                activeChannel.send(ByteBuffer.wrap(payload), destination)
            } else {
                val packet = DatagramPacket(payload, payload.size, destination.address, destination.port)
                socket?.send(packet)
            }
        } catch (error: Exception) {
            updateState(SendToFailedUpdate(error))
        }
    }

    /**
     * Keepalive, sent on connect and on every tick while connected.
     */
    private fun sendAlive(device: DiscoveredDevice) {
        sendPacket(byteArrayOf(), device.host, device.port)
    }

    /**
     * Sent by disconnect() while activeDevice still points at the device.
     */
    private fun sendGone(device: DiscoveredDevice) {
        sendPacket(byteArrayOf(3), device.host, device.port)
    }

    /**
     * Also called by the decoder, by each TCP client on connect, and after connect; it does
     * nothing when no device is selected.
     */
    private fun requestKeyframe() {
        activeDevice?.let { device ->
            val payload = """!{"cmd":"need_keyframe","param":"","value":""}""".toByteArray(Charsets.UTF_8)
            sendPacket(payload, device.host, device.port)
        }
    }

    private fun sendPacket(
        payload: ByteArray,
        host: String,
        port: Int,
        logSuccess: Boolean = true
    ): PacketSendResult = synchronized(sendLock) {
        val counter = packetCounter++
        // 12-byte header: magic 'R', payload type, little-endian payload length and packet counter
        val packet = ByteArray(12 + payload.size)
        packet[0] = 'R'.code.toByte()
        packet[1] = 0
        // Only the low 16 bits of the size are written. A 300-byte payload gives bytes 2 and 3 as
        // 0x2C and 0x01.
        packet[2] = (payload.size and 0xff).toByte()
        packet[3] = ((payload.size shr 8) and 0xff).toByte()
        packet[4] = (counter and 0xff).toByte()
        packet[5] = ((counter shr 8) and 0xff).toByte()
        packet[6] = ((counter shr 16) and 0xff).toByte()
        packet[7] = ((counter shr 24) and 0xff).toByte()
        packet[8] = 1
        System.arraycopy(payload, 0, packet, 12, payload.size)
        try {
            // The host string is resolved again on every send.
            val address = InetAddress.getByName(host)
            val destination = InetSocketAddress(address, port)
            var channelSentBytes: Int? = null
            try {
                channelSentBytes = channel?.send(ByteBuffer.wrap(packet), destination)
            } catch (e: Exception) {
                // Falls back to the plain socket below
            }
            // The plain socket is used when the channel is null, throws, or reports fewer bytes
            // than the full packet.
            val sentVia = if (channelSentBytes == packet.size) {
                "channel"
            } else {
                socket?.send(DatagramPacket(packet, packet.size, address, port))
                "socket"
            }
            // The log shows the 12-byte header and at most the first 96 payload bytes in hex; it
            // is empty when logSuccess is false.
            val message = if (logSuccess) {
                "$sentVia sent ${packet.size} bytes to $host:$port local:${socket?.localPort ?: -1} " +
                    "counter:$counter header:${packet.copyOfRange(0, 12).toHexString()} " +
                    "payload:${payload.take(96).toByteArray().toHexString()}"
            } else {
                ""
            }
            PacketSendResult(true, message)
        } catch (error: Exception) {
            updateState(UnableToSendPacketUpdate(error))
            PacketSendResult(
                false,
                "error: ${error.javaClass.simpleName}:${error.message ?: "send failed"}" +
                    "$host:$port local:${socket?.localPort ?: -1} counter:$counter"
            )
        }
    }

    private data class PacketSendResult(
        val success: Boolean,
        val message: String
    )

    private fun ByteArray.toHexString(): String {
        return joinToString(" ", transform = HexByteFormatter)
    }

    /**
     * Runs on the receiver thread against receiveBuffer. A frame needs at least 12 bytes, the 'R'
     * magic, and room for its declared payload. With 112 bytes received, a length field of 100 or
     * 90 is accepted, with any trailing bytes ignored, while 101 is dropped.
     */
    private fun parsePacket(length: Int, senderAddress: InetAddress, senderPort: Int) {
        if (length < 12 || receiveBuffer[0] != 'R'.code.toByte()) {
            return
        }

        val packetType = receiveBuffer[1].toInt() and 0xff
        val payloadLength = (receiveBuffer[2].toInt() and 0xff) or
            ((receiveBuffer[3].toInt() and 0xff) shl 8)
        if (length < payloadLength + 12) {
            return
        }

        // The fast path handles UDP video from the active device's resolved address without
        // formatting the sender's address text. It counts the packet as payload type 1 itself.
        if (!useTcpVideo && packetType == 1 && payloadLength > 0 && activeDeviceAddress == senderAddress) {
            handleActiveUdpVideoPacket(
                payloadStart = 12,
                payloadLength = payloadLength
            )
            return
        }

        val sourceAddress = senderAddress.hostAddress ?: return
        val activeSnapshot = activeDevice
        // The active device matches only when its host string equals the sender's numeric address
        // text, so a host given as a name never matches here.
        if (activeSnapshot != null && activeSnapshot.host == sourceAddress) {
            activeDeviceLastSeen = System.currentTimeMillis()
            if (!useTcpVideo && packetType == 1 && payloadLength > 0) {
                udpVideoPackets += 1
                udpVideoBytes += payloadLength
                videoDecoder.append(receiveBuffer, 12, payloadLength)
                publishDiagnosticsIfNeeded(force = false)
            } else if (packetType == 0 && payloadLength > 0 && isJsonPayload(receiveBuffer, 12, payloadLength)) {
                parseJsonPayload(receiveBuffer.copyOfRange(12, 12 + payloadLength))
            } else if (packetType == 0 && payloadLength > 0 && receiveBuffer[12] == 4.toByte()) {
                parseServerStatus(receiveBuffer.copyOfRange(12, 12 + payloadLength))
            }
            countActivePayload(packetType)
            publishConnectedStatusIfNeeded(activeSnapshot)
            return
        }

        val payload = receiveBuffer.copyOfRange(12, 12 + payloadLength)
        // Anything from a non-active host is read as an announcement only if it is type 0, has at
        // least 4 bytes, and its first byte is 1 or 4.
        if (packetType != 0 || payloadLength < 4 || (payload.first().toInt() and 0xff) !in setOf(1, 4)) {
            return
        }

        val now = System.currentTimeMillis()
        // Announcement layout: byte 1 holds the application type in its low 7 bits, byte 2 holds
        // flags (bit 0 license valid, bit 1 board supported, so 0x03 sets both), byte 3 is the
        // client count, and bytes from 4 on hold the name.
        val applicationType = payload[1].toInt() and 0x7f
        val flags = payload[2].toInt() and 0xff
        val device = DiscoveredDevice(
            host = sourceAddress,
            port = senderPort,
            name = deviceName(payload).ifBlank {
                state.devices.firstOrNull { it.id == "$sourceAddress:$senderPort" }?.name.orEmpty()
            },
            applicationType = applicationType,
            isLicenseValid = (payload[2].toInt() and 1) == 1,
            isBoardSupported = ((flags shr 1) and 1) == 1,
            clientsCount = payload[3].toInt() and 0xff,
            lastSeenMillis = now
        )
        updateState(ParsedDeviceUpdate(device))
    }

    /**
     * The last-seen time is written at most once every 250 ms, which is well inside the 3 s
     * timeout. Diagnostics follow the same one-second throttle as publishDiagnosticsIfNeeded.
     */
    private fun handleActiveUdpVideoPacket(
        payloadStart: Int,
        payloadLength: Int
    ) {
        udpVideoPackets += 1
        udpVideoBytes += payloadLength
        activePayload1Packets += 1
        val now = System.currentTimeMillis()
        if (activeDeviceLastSeen < now - 250) {
            activeDeviceLastSeen = now
        }
        if (settings.showDebugOverlay && now - lastDiagnosticsPublishAt >= 1_000L) {
            lastDiagnosticsPublishAt = now
            updateState { it.copy(streamDiagnosticsText = diagnosticsText()) }
        }
        // The connected status is republished only when the current text does not start with
        // "Connected to".
        if (!state.lastStatusText.startsWith("Connected to")) {
            activeDevice?.let { publishConnectedStatusIfNeeded(it) }
        }
        videoDecoder.append(receiveBuffer, payloadStart, payloadLength)
    }

    /**
     * Needs at least 6 bytes: byte 2 carries license flags, and a nonzero byte 5 means a camera is
     * connected.
     */
    private fun parseServerStatus(payload: ByteArray) {
        if (payload.size <= 5) return
        val licenseFlags = payload[2].toInt() and 0xff
        val cameraConnected = payload[5] != 0.toByte()
        updateState(ServerStatusUpdate(cameraConnected, licenseFlags))
    }

    /**
     * Parsing starts at the first '{' and ignores trailing NUL, CR, LF, space and tab bytes. A
     * config_answer, or JSON without cmd, stops the pending retries, while any other cmd leaves
     * them running. Text that fails to parse is shown as-is.
     */
    private fun parseJsonPayload(payload: ByteArray) {
        payload.indexOfFirst { it == '{'.code.toByte() }
            .takeIf { it >= 0 }
            ?: return
        val jsonPayload = payload
            .copyOfRange(payload.indexOfFirst { it == '{'.code.toByte() }, payload.size)
            .dropLastWhile { byte ->
                byte == 0.toByte() ||
                    byte == '\n'.code.toByte() ||
                    byte == '\r'.code.toByte() ||
                    byte == ' '.code.toByte() ||
                    byte == '\t'.code.toByte()
            }
            .toByteArray()
        val statusText = String(jsonPayload, Charsets.UTF_8)
        try {
            val json = JSONObject(statusText)
            val command = json.optString("cmd", "")
            if (command == "config_answer") {
                pendingSettingsCommand = null
                pendingSettingsRetries = 0
            } else if (command.isEmpty()) {
                pendingSettingsCommand = null
                pendingSettingsRetries = 0
            }
            updateState(JsonPayloadPrettyUpdate(json))
        } catch (e: Exception) {
            updateState(JsonPayloadTextUpdate(statusText))
        }
    }

    /**
     * Runs on the timer thread and sends synchronously. When retries reach zero, the next tick
     * clears the command and reports the timeout.
     */
    private fun sendPendingSettingsRequestIfNeeded() {
        val command = pendingSettingsCommand ?: return
        if (pendingSettingsRetries <= 0) {
            pendingSettingsCommand = null
            updateState(SettingsTimeoutUpdate)
            return
        }
        pendingSettingsRetries -= 1
        sendStringCommand(command)
    }

    private fun removeExpiredDevices() {
        // Devices not seen for the last 5 000 ms are dropped.
        updateState(ExpiredDevicesRemoval(System.currentTimeMillis() - 5_000))
    }

    private fun deviceName(payload: ByteArray): String {
        if (payload.size <= 4) return ""
        // The name is taken from at most 40 bytes, 4 through 43, stops at the first NUL, and is
        // decoded as UTF-8 and trimmed.
        val range = payload.copyOfRange(4, minOf(payload.size, 44))
        return range.takeWhile { it != 0.toByte() }.toByteArray().toString(Charsets.UTF_8).trim()
    }

    /**
     * True when any byte in the given range is '{'; the range must lie inside the array.
     */
    private fun isJsonPayload(payload: ByteArray, payloadStart: Int, payloadLength: Int): Boolean {
        for (index in payloadStart until payloadStart + payloadLength) {
            if (payload[index] == '{'.code.toByte()) {
                return true
            }
        }
        return false
    }

    private fun makeJsonCommand(cmd: String, param: String): String {
        return JSONObject()
            .put("cmd", cmd)
            .put("param", param)
            .toString()
    }

    private fun startTcpVideo(device: DiscoveredDevice) {
        // The flag is set first so that the receiver stops passing UDP video to the decoder before
        // TCP data starts.
        useTcpVideo = true
        // Callbacks are assigned before start so that no early data or connect event is missed.
        // Each TCP connect asks for a keyframe so decoding can begin.
        tcpVideoClient.onVideoData = { data ->
            tcpVideoPackets += 1
            tcpVideoBytes += data.size
            videoDecoder.append(data)
            publishDiagnosticsIfNeeded(force = false)
        }
        tcpVideoClient.onConnected = {
            requestKeyframe()
        }
        tcpVideoClient.start(device.host, 5252, setOf(1))
        // Data arriving on the camera stream is ignored
        tcpCamVideoClient.onVideoData = TcpVideoDataSink
        tcpCamVideoClient.onConnected = {
            requestKeyframe()
        }
        tcpCamVideoClient.start(device.host, 5254, setOf(1, 3))
        sendAlive(device)
        requestKeyframe()
        // Forced, so the overlay shows the transport switch at once instead of waiting out the
        // one-second throttle.
        publishDiagnosticsIfNeeded(force = true)
    }

    /**
     * Switches once per connection, and only when no UDP video byte has arrived 4.5 s after
     * connect. Because ticks come every second, the switch happens on the first tick at or past
     * 4.5 s, for example about 5 s after connect.
     */
    private fun maybeAutoFallbackToTcp(device: DiscoveredDevice) {
        if (useTcpVideo || didAutoFallbackToTcp) {
            return
        }
        val elapsed = System.currentTimeMillis() - activeDeviceConnectedAt
        if (elapsed < 4_500 || udpVideoBytes > 0) {
            return
        }
        didAutoFallbackToTcp = true
        updateState(AutoFallbackToTcpUpdate)
        startTcpVideo(device)
    }

    private fun countActivePayload(packetType: Int) {
        when (packetType) {
            0 -> activePayload0Packets += 1
            1 -> activePayload1Packets += 1
            3 -> activePayload3Packets += 1
            else -> activeOtherPackets += 1
        }
    }

    private fun resetStreamCounters() {
        udpVideoPackets = 0
        udpVideoBytes = 0L
        tcpVideoPackets = 0
        tcpVideoBytes = 0L
        activePayload0Packets = 0
        activePayload1Packets = 0
        activePayload3Packets = 0
        activeOtherPackets = 0
        lastDiagnosticsPublishAt = 0L
    }

    /**
     * Nothing is published while the overlay is off. Otherwise at most one update per second is
     * published, unless force is set.
     */
    private fun publishDiagnosticsIfNeeded(force: Boolean) {
        if (!settings.showDebugOverlay) {
            return
        }
        val now = System.currentTimeMillis()
        if (!force && now - lastDiagnosticsPublishAt < 1_000L) {
            return
        }
        lastDiagnosticsPublishAt = now
        updateState { it.copy(streamDiagnosticsText = diagnosticsText()) }
    }

    /**
     * Posts only when the text changes, so a steady stream does not queue a main-thread update per
     * packet.
     */
    private fun publishConnectedStatusIfNeeded(device: DiscoveredDevice) {
        val connectedText = "Connected to ${device.host}:${device.port}"
        if (state.lastStatusText != connectedText) {
            updateState(ConnectedStatusUpdate(connectedText))
        }
    }

    /**
     * Reports the active transport and the UDP and TCP video counts with sizes, followed by the
     * per-type payload counters.
     */
    internal fun diagnosticsText(): String {
        val transport = if (useTcpVideo) "TCP" else "UDP"
        return "$transport  " +
            "udp:$udpVideoPackets/${formatBytes(udpVideoBytes)}  " +
            "tcp:$tcpVideoPackets/${formatBytes(tcpVideoBytes)}" +
            "" + activePayload0Packets +
            "" + activePayload1Packets +
            "" + activePayload3Packets +
            "" + activeOtherPackets
    }

    /**
     * Sizes fall into three ranges split at 1 000 and 1 000 000 bytes; below 1 000 the plain count
     * is shown.
     */
    private fun formatBytes(bytes: Long): String =
        when {
            bytes >= 1_000_000 -> String.format("", bytes / 1_000_000.0)
            bytes >= 1_000 -> String.format("", bytes / 1_000.0)
            else -> "$bytes"
        }

    private fun updateState(transform: (UiState) -> UiState) {
        // The decoder and network threads update too; without the lock one of them could write
        // back a state read before another thread's change.
        synchronized(this) {
            val next = transform(state)
            // An equal result posts nothing, so reducers that change nothing cost no main-thread
            // work.
            if (next == state) {
                return
            }
            state = next
            // The listener receives the exact snapshot stored here. Main-thread posts run in
            // order, so it sees states in the order they were set.
            mainHandler.post {
                onStateChanged?.invoke(next)
            }
        }
    }

    /**
     * True when any byte of the whole array is '{'.
     */
    private fun isJsonPayload(payload: ByteArray): Boolean {
        for (value in payload) {
            if (value == '{'.code.toByte()) {
                return true
            }
        }
        return false
    }

    internal data class ThreadCpuUsage(
        val name: String,
        val cpuPercent: Double
    )

    companion object {
        /**
         * The broadcast target port and the default port for a direct host without a port.
         */
        private const val DISCOVERY_PORT = 5252
        /**
         * Converts /proc stat ticks to time: 100 ticks equal one second.
         */
        private const val CLOCK_TICKS_PER_SECOND = 100.0
    }
}
