// Stand-in for the streaming box (a device): the box's side of the app's UDP protocol on 127.0.0.1
// (announce, status, JSON settings, H.264 video it builds), the same video on TCP 5252 and 5254,
// and HTTP for its web page and the firmware upload. An installed licence key never becomes valid.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.*
import java.security.MessageDigest
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class FakeBox(
    val udpPort: Int = 5252,
    name: String = "FakeBox",
    appType: Int = 9,
    @Volatile var flags: Int = 2, // bit 0 licence valid, bit 1 board supported
    @Volatile var cameraConnected: Boolean = true,
    val httpPort: Int = 80,
) : Closeable {
    val commands = CopyOnWriteArrayList<String>() // JSON command texts received ('!' dropped)
    val gamepadFrames = ConcurrentLinkedQueue<ByteArray>() // 40-byte frames received
    val uploads = CopyOnWriteArrayList<Pair<String, ByteArray>>() // file name and bytes
    @Volatile var udpVideo = true // false: no UDP video (TCP video goes on)
    var log: (String) -> Unit = {}

    private class Sink(@Volatile var lastSeen: Long, val socket: Socket? = null) { @Volatile var waitKey = true }

    private val udp = DatagramSocket(null)
    private val tcp = List(2) { ServerSocket().apply { reuseAddress = true } }
    private val tcpSinks = CopyOnWriteArrayList<Sink>()
    private val clients = ConcurrentHashMap<InetSocketAddress, Sink>()
    private val counter = AtomicInteger()
    private val bt = HashMap<Int, String>() // bt-gimbal-device per app type
    private val h264 = H264()
    private var http: HttpServer? = null
    @Volatile private var running = false
    @Volatile private var forceIdr = true
    private val chapters = mutableMapOf(
        "info" to JSONObject("""{"board_model":"FakeBox board","board_id":"$BOARD_ID","fw_ver":"1.0.0","auto_detection":1}""")
            .put("device_name", name).put("app_type", appType),
        "license" to JSONObject("""{"license":""}"""),
        "system" to JSONObject("""{"fs_rw":0,"make_preview":1,"web_auth":0,"web_username":"admin","web_password":"",""" +
            """"battery_alert":0,"battery_timeout":"60","overclocking":0}"""),
        "wifi" to JSONObject("""{"wifi_mode":"ap","wifi_ap_band":"2.4","wifi_ssid":"FakeBox","wifi_psk":"",""" +
            """"camera_ssid":"","camera_psk":""}"""),
    )

    fun start(): FakeBox {
        try {
            udp.bind(InetSocketAddress(LOOPBACK, udpPort))
            tcp[0].bind(InetSocketAddress(LOOPBACK, 5252))
            tcp[1].bind(InetSocketAddress(LOOPBACK, 5254))
            http = HttpServer.create(InetSocketAddress(LOOPBACK, httpPort), 0).apply { createContext("/", ::serveHttp); start() }
        } catch (e: Exception) {
            close() // frees the ports already bound
            throw e
        }
        running = true
        thread(isDaemon = true, name = "fakebox-udp") { receiveLoop() }
        tcp.forEach { s -> thread(isDaemon = true, name = "fakebox-tcp") { acceptLoop(s) } }
        thread(isDaemon = true, name = "fakebox-stream") { streamLoop() }
        return this
    }

    override fun close() {
        running = false
        udp.close()
        tcp.forEach { it.close() }
        tcpSinks.forEach { runCatching { it.socket?.setSoLinger(true, 0) }; it.socket?.close() } // reset, so the ports free at once
        http?.stop(0)
    }

    /** The chapter's keys as config_request answers them. */
    fun config(chapter: String): JSONObject = synchronized(chapters) {
        val o = JSONObject((chapters[chapter] ?: JSONObject()).toString())
        val type = chapters.getValue("info").getInt("app_type")
        when (chapter) {
            "info" -> o.put("bt-gimbal-device", bt[type] ?: "")
                .put("license_list", JSONArray().put(JSONObject().put("id", type).put("st", flags and 1)))
            "license" -> o.put("app_type", type).put("board_id", BOARD_ID).put("license_valid", flags and 1)
        }
        o
    }

    private fun receiveLoop() {
        val buf = ByteArray(65535)
        while (running) {
            val p = DatagramPacket(buf, buf.size)
            try { udp.receive(p) } catch (e: Exception) { continue }
            val from = p.socketAddress as InetSocketAddress
            val size = le16(buf, 2)
            if (p.length >= 12 && buf[0] == 'R'.code.toByte() && p.length >= 12 + size) { // else a bare probe
                clients[from]?.lastSeen = System.currentTimeMillis()
                try { handle(buf.copyOfRange(12, 12 + size), from) } catch (e: Exception) { log("error: $e") }
            }
            send(from, packet(0, announce()))
        }
    }

    private fun handle(payload: ByteArray, from: InetSocketAddress) {
        val first = payload.firstOrNull()?.toInt()
        when {
            payload.isEmpty() -> Unit // probe or alive
            payload.size == 1 && first == 3 -> if (clients.remove(from) != null) log("gone $from")
            first == '!'.code || first == '{'.code -> {
                val text = String(payload).removePrefix("!").trimEnd('\u0000', ' ', '\n', '\r')
                commands.add(text)
                log("command $text")
                reply(JSONObject(text), from)?.let { send(from, packet(0, it.toString().toByteArray())) }
            }
            payload.size == 40 && first == 5 && payload[1].toInt() == 22 -> {
                gamepadFrames.add(payload)
                val axes = List(minOf(payload[2].toInt(), 16)) { le16(payload, 8 + it * 2) }
                log("gamepad buttons=%08x axes=%s".format(le16(payload, 4) or (le16(payload, 6) shl 16), axes))
            }
            else -> log("other payload of ${payload.size} bytes")
        }
    }

    private fun reply(c: JSONObject, from: InetSocketAddress): JSONObject? = synchronized(chapters) {
        val (cmd, param, value) = listOf("cmd", "param", "value").map(c::optString)
        val system = chapters.getValue("system")
        when {
            cmd == "need_keyframe" -> {
                if (clients.putIfAbsent(from, Sink(System.currentTimeMillis())) == null) log("connected $from")
                forceIdr = true
                return null
            }
            cmd in setOf("reboot", "reset", "restart") -> return sysmsg("$cmd received")
            cmd == "config_request" && param == "info" && value == "btledevice" -> return JSONObject(c.toString())
                .put("cmd", "config_answer").put("bt-gimbal-device", bt[c.optString("value2").toIntOrNull()] ?: "")
            cmd == "config_request" -> return answer(param)
            cmd != "updateconfig" -> return null
            // A Bluetooth scan request never scans and always answers that no devices were found.
            param == "bt-gimbal-device" -> return sysmsg("Bluetooth scan finished: no devices found")
            param == "app_type" -> {
                chapters.getValue("info").put("app_type", value.toInt()).put("device_name", c.optString("value2"))
                    .put("auto_detection", c.optString("value3").toInt())
                bt[value.toInt()] = "${c.optString("value4")} ${c.optString("value5")}".trim()
                return answer("info")
            }
            param == "license" -> {
                chapters.getValue("license").put("license", value)
                flags = flags and 1.inv() // the key is kept but never verifies
                return answer("license")
            }
            param in setOf("fs_rw", "make_preview", "overclocking") -> system.put(param, value.toInt())
            param == "web_auth" -> system.put(param, value.toInt()).put("web_username", c.optString("value2"))
                .put("web_password", c.optString("value3"))
            param == "battery_alert" -> system.put(param, value.toInt()).put("battery_timeout", c.optString("value2"))
            else -> { // any other chapter: merge the extra keys
                val chapter = chapters.getOrPut(param) { JSONObject() }
                c.keys().forEach { if (it != "cmd" && it != "param") chapter.put(it, c.get(it)) }
                return answer(param)
            }
        }
        answer("system")
    }

    private fun answer(chapter: String) = config(chapter).put("cmd", "config_answer").put("param", chapter)

    private fun sysmsg(text: String) = JSONObject().put("cmd", "sysmsg").put("value", text)

    private fun announce(): ByteArray {
        val info = config("info")
        val name = info.optString("device_name").toByteArray().filter { it != '{'.code.toByte() }.take(39)
        val head = byteArrayOf(1, (info.getInt("app_type") and 0x7f).toByte(), (flags and 3).toByte(), clients.size.toByte())
        return head + name.toByteArray().copyOf(40)
    }

    private fun packet(type: Int, payload: ByteArray): ByteArray {
        val n = counter.getAndIncrement()
        val size = payload.size
        return byteArrayOf(0x52, type.toByte(), size.toByte(), (size shr 8).toByte(), n.toByte(), (n shr 8).toByte(),
            (n shr 16).toByte(), (n shr 24).toByte(), 1, 0, 0, 0) + payload
    }

    private fun send(to: InetSocketAddress, p: ByteArray) = runCatching { udp.send(DatagramPacket(p, p.size, to)) }

    private fun acceptLoop(server: ServerSocket) {
        while (running) {
            val s = try { server.accept() } catch (e: Exception) { continue }
            tcpSinks.add(Sink(0, s))
            forceIdr = true
            log("tcp video client ${s.remoteSocketAddress} on ${server.localPort}")
        }
    }

    private fun streamLoop() {
        val start = System.currentTimeMillis()
        var tick = 0L
        var frame = 0
        while (running) {
            if (tick % 25 == 0L) { // once a second: drop silent clients, send status
                clients.entries.removeIf { (a, c) -> (System.currentTimeMillis() - c.lastSeen > 3_000).also { if (it) log("silent $a") } }
                val status = byteArrayOf(4, 0, (flags and 3).toByte(), 0, 0, if (cameraConnected) 1 else 0)
                clients.keys.forEach { send(it, packet(0, status)) }
            }
            val udpSinks = if (udpVideo) clients.entries.toList() else emptyList()
            if (udpSinks.isNotEmpty() || tcpSinks.isNotEmpty()) {
                val key = forceIdr || frame % 25 == 0
                if (key) { forceIdr = false; frame = 0 }
                val f = h264.frame(frame++, key)
                val chunks = (f.indices step 1400).map { packet(1, f.copyOfRange(it, minOf(it + 1400, f.size))) }
                fun ready(s: Sink) = (key || !s.waitKey).also { if (key) s.waitKey = false }
                for ((to, c) in udpSinks) if (ready(c)) chunks.forEach { send(to, it) }
                for (t in tcpSinks) if (ready(t)) try { chunks.forEach(t.socket!!.getOutputStream()::write) } catch (e: Exception) {
                    tcpSinks.remove(t)
                    t.socket?.close()
                }
            }
            tick++
            Thread.sleep(maxOf(0, start + tick * 40 - System.currentTimeMillis()))
        }
    }

    /** 160x96 Baseline H.264: an IDR of I_PCM macroblocks, then P slices that skip all but a moving square. */
    private class H264 {
        private val w = 10
        private val h = 6
        private var idrId = 0
        private val sps = Bits().run {
            u(8, 66); u(8, 0xC0); u(8, 30) // Constrained Baseline, level 3.0
            ue(0); ue(0); ue(2); ue(1); u(1, 0) // sps id, 4-bit frame_num, POC type 2, 1 ref frame, no gaps
            ue(w - 1); ue(h - 1); u(4, 0b1100) // size, frames only, direct 8x8, no crop, no VUI
            nal(0x67)
        }
        private val pps = Bits().run {
            ue(0); ue(0); u(2, 0); ue(0); ue(0); ue(0); u(3, 0) // CAVLC, 1 slice group, 1 ref, no weights
            ue(0); ue(0); ue(0); u(3, 0) // QP 26, no deblocking control
            nal(0x68)
        }

        fun frame(index: Int, idr: Boolean): ByteArray {
            val square = index % (w * h)
            val b = Bits()
            b.ue(0); b.ue(if (idr) 7 else 5); b.ue(0); b.u(4, index % 16) // first_mb 0, I or P, pps, frame_num
            if (idr) { b.ue(idrId++ % 2); b.u(2, 0) } else b.u(3, 0) // idr_pic_id; ref lists and marking defaults
            b.ue(0) // slice_qp_delta
            var skip = 0
            for (mb in 0 until w * h) {
                if (!idr && mb != square && mb != (square + w * h - 1) % (w * h)) { skip++; continue }
                if (!idr) { b.ue(skip); skip = 0 }
                b.ue(if (idr) 25 else 30) // I_PCM
                b.align()
                b.bytes(if (mb == square) 235 else 40 + 20 * ((mb % w + mb / w) % 8), 256)
                b.bytes(90 + 20 * (mb / w), 64)
                b.bytes(160 - 10 * (mb % w), 64)
            }
            if (skip > 0) b.ue(skip)
            val slice = b.nal(if (idr) 0x65 else 0x21)
            return if (idr) sps + pps + slice else slice
        }
    }

    private class Bits {
        private val out = ByteArrayOutputStream()
        private var cur = 0
        private var n = 0
        fun u(bits: Int, v: Int) = (bits - 1 downTo 0).forEach { i ->
            cur = (cur shl 1) or ((v shr i) and 1)
            if (++n == 8) { out.write(cur); cur = 0; n = 0 }
        }
        fun ue(v: Int) = (32 - Integer.numberOfLeadingZeros(v + 1)).let { u(it - 1, 0); u(it, v + 1) }
        fun align() { while (n != 0) u(1, 0) }
        fun bytes(value: Int, count: Int) = repeat(count) { out.write(value) }
        /** Start code, NAL header, RBSP with stop bit and emulation prevention bytes. */
        fun nal(header: Int): ByteArray {
            u(1, 1)
            align()
            val o = ByteArrayOutputStream()
            o.write(byteArrayOf(0, 0, 0, 1, header.toByte()))
            var zeros = 0
            for (x in out.toByteArray().map { it.toInt() and 0xff }) {
                if (zeros >= 2 && x <= 3) { o.write(3); zeros = 0 }
                o.write(x)
                zeros = if (x == 0) zeros + 1 else 0
            }
            return o.toByteArray()
        }
    }

    private fun serveHttp(ex: HttpExchange) {
        val name = config("info").optString("device_name")
        val (code, text) = when {
            ex.requestMethod == "GET" && ex.requestURI.path == "/" ->
                200 to "<html><body><h1>$name</h1><p>Stand-in box</p></body></html>"
            ex.requestMethod == "POST" && ex.requestURI.path == "/upload" -> upload(ex)
            else -> 404 to "not found"
        }
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", if (text.startsWith("<html>")) "text/html" else "text/plain")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** multipart/form-data: keeps the part named "file". */
    private fun upload(ex: HttpExchange): Pair<Int, String> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        val body = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1) // one char per byte
        val part = body.split("--$boundary").firstOrNull { Regex("[;\\s]name=\"file\"").containsMatchIn(it.substringBefore("\r\n\r\n")) }
        if (boundary.isEmpty() || part == null) return 400 to "no file"
        val file = Regex("filename=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1).orEmpty()
        val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (data.isEmpty()) return 400 to "empty file"
        // An uploaded firmware file is only kept in memory and hashed. Nothing is installed, and
        // fw_ver stays "1.0.0".
        uploads.add(file to data)
        val sha = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
        log("upload $file ${data.size} bytes sha256 $sha")
        return 200 to "Received $file: ${data.size} bytes, SHA-256 $sha"
    }

    private fun le16(b: ByteArray, at: Int) = (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)

    companion object {
        const val BOARD_ID = "FB0000000001"
        private val LOOPBACK = InetAddress.getByName("127.0.0.1")
    }
}

fun main(args: Array<String>) {
    val box = FakeBox(args.getOrNull(0)?.toInt() ?: 5252)
    box.log = ::println
    box.start()
    println("FakeBox on 127.0.0.1: UDP ${box.udpPort}, TCP 5252/5254, HTTP ${box.httpPort}")
    Thread.currentThread().join()
}
