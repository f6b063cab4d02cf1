// Stand-in for the HTTPS hosts the app calls, which these machines can't reach:
// raw.githubusercontent.com (the files of a folder: /owner/repo/ref/path is folder/owner/repo/ref/path) and
// service.example (the account service, AccountService.kt).
// It is an HTTP proxy on this machine's loopback address, at a free port, that accepts CONNECT for those host
// names and serves them itself over TLS with the certificate the build makes (target/test-tls.p12, which is
// also the test JVM's trust store). The JVM is pointed at it by settings only: https.proxyHost and
// https.proxyPort, set here while it runs. The app's code is unchanged.
package stubs

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class HttpsStandIn(private val files: File, val accounts: AccountService = AccountService()) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    // Robolectric installs Conscrypt as the first provider: the server side takes its "TLS" context.
    private val tls = SSLContext.getInstance("TLS").apply {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        init(managers.keyManagers, null, null)
    }

    init {
        System.setProperty("https.proxyHost", server.inetAddress.hostAddress)
        System.setProperty("https.proxyPort", server.localPort.toString())
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { socket.use(::serve) } }
            }
        }
    }

    override fun close() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        server.close()
    }

    private fun serve(socket: Socket) {
        val connect = readLine(socket.getInputStream()).split(' ')
        while (readLine(socket.getInputStream()).isNotEmpty()) continue
        val host = connect.getOrNull(1)?.substringBefore(':')
        if (connect[0] != "CONNECT" || host !in setOf(RAW_HOST, ACCOUNT_HOST)) {
            return socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".toByteArray())
        }
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        val ssl = tls.socketFactory.createSocket(socket, host, socket.port, true) as SSLSocket
        ssl.useClientMode = false
        ssl.use {
            val input = ssl.inputStream
            val (method, target) = readLine(input).split(' ')
            val headers = generateSequence { readLine(input).ifEmpty { null } }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { DataInputStream(input).readFully(it) }
            if (host == RAW_HOST) {
                val file = File(files, target.substringBefore('?')).takeIf { it.isFile && ".." !in target }
                respond(ssl.outputStream, if (file == null) 404 else 200, "text/plain", file?.readBytes() ?: ByteArray(0))
            } else {
                val token = headers["authorization"]?.removePrefix("Bearer ")
                val (status, text) = accounts.handle(method, target, token, String(body, Charsets.UTF_8))
                respond(ssl.outputStream, status, "application/json", text.toByteArray(Charsets.UTF_8))
            }
        }
    }

    private fun respond(output: OutputStream, status: Int, type: String, body: ByteArray) {
        val head = "HTTP/1.1 $status Stand-in\r\nContent-Type: $type; charset=utf-8\r\n" +
            "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        output.write(head.toByteArray() + body)
        output.flush()
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val next = input.read()
            if (next < 0 || next == '\n'.code) return line.toString().trimEnd('\r')
            line.append(next.toChar())
        }
    }

    companion object {
        const val RAW_HOST = "raw.githubusercontent.com"
        const val ACCOUNT_HOST = "service.example"
    }
}
