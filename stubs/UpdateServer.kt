// A stand-in for the vendor's update server: HTTPS on 127.0.0.1 serving VERSION_URL and FIRMWARE_URL.
package stubs

import com.braroza.cosmoviewerng.BluetoothManagementProtocol
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The certificate (CN and SAN vendor.example) is made by the JDK's keytool into [keystore] at the
 * first start in a JVM; the test JVM trusts that file (javax.net.ssl.trustStore) and maps
 * vendor.example to 127.0.0.1 (jdk.net.hosts.file). A JVM reads its trust store once, so later
 * starts in the same JVM keep the certificate it already trusts.
 */
class UpdateServer(
    private val port: Int = 443,
    private val keystore: File = File("target/update-server.p12"),
) {
    @Volatile var version: String = ""
    @Volatile var firmware: ByteArray = ByteArray(0)
    val requests = AtomicInteger()
    private var server: HttpsServer? = null

    fun start(): UpdateServer {
        if (System.getProperty(KEYSTORE_MADE) != keystore.absolutePath) {
            makeKeystore()
            System.setProperty(KEYSTORE_MADE, keystore.absolutePath)
        }
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers
        val context = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext(URI(BluetoothManagementProtocol.VERSION_URL).path) { answer(it, version.toByteArray(Charsets.UTF_8)) }
            createContext(URI(BluetoothManagementProtocol.FIRMWARE_URL).path) { answer(it, firmware) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun answer(exchange: HttpExchange, body: ByteArray) {
        requests.incrementAndGet()
        exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun makeKeystore() {
        keystore.parentFile?.mkdirs()
        keystore.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "update", "-keyalg", "RSA", "-dname", "CN=vendor.example",
            "-ext", "san=dns:vendor.example", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", keystore.path, "-storepass", "changeit", "-keypass", "changeit",
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
    }

    private companion object {
        const val KEYSTORE_MADE = "stubs.UpdateServer.keystore"
        val PASSWORD = "changeit".toCharArray()
    }
}

/** Arguments: [port] [keystore path] [firmware file] [version text]. */
fun main(args: Array<String>) {
    val server = UpdateServer(args.getOrNull(0)?.toInt() ?: 443, File(args.getOrNull(1) ?: "target/update-server.p12"))
    args.getOrNull(2)?.let { server.firmware = File(it).readBytes() }
    args.getOrNull(3)?.let { server.version = it }
    server.start()
    println("update server on https://127.0.0.1:${args.getOrNull(0) ?: 443}")
}
