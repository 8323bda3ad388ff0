// Stand-in for the document service of whitelist mode, on this machine. POST /doc checks the
// bearer key (403 when wrong), sends a client without a solved captcha's cookie to /captcha (302),
// and relays the packets of its body to the exit over UDP, answering with what came back. The body
// framing is OpenFluxVpnService's: each packet behind its length as two bytes, big-endian.
// /captcha asks a sum; the right answer sets the cookie.
package shop.linkstre.ulitka.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID

class DocumentServer(private val key: String, exitPort: Int) : AutoCloseable {
    private val random = SecureRandom()
    private val challenges = HashMap<String, Int>()
    private val solved = HashSet<String>()
    private val exit = DatagramSocket().apply { connect(InetSocketAddress("127.0.0.1", exitPort)); soTimeout = 300 }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val docUrl: String get() = "$url/doc"

    init {
        server.createContext("/doc") { ex -> document(ex) }
        server.createContext("/captcha") { ex -> captcha(ex) }
        server.start()
    }

    private fun document(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") return send(ex, 403, "Неверный ключ")
        val cookie = ex.requestHeaders.getFirst("Cookie").orEmpty()
        val token = Regex("captcha=([\\w-]+)").find(cookie)?.groupValues?.get(1)
        if (synchronized(this) { token !in solved }) {
            ex.responseHeaders.add("Location", "/captcha")
            return send(ex, 302, "")
        }
        val input = DataInputStream(ex.requestBody.readBytes().inputStream())
        var sent = 0
        synchronized(exit) {
            while (input.available() >= 2) {
                val packet = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
                exit.send(DatagramPacket(packet, packet.size))
                sent++
            }
            val out = ByteArrayOutputStream()
            val data = DataOutputStream(out)
            val buf = ByteArray(65535)
            repeat(sent) {
                val answer = DatagramPacket(buf, buf.size)
                try { exit.receive(answer) } catch (_: SocketTimeoutException) { return@repeat }
                data.writeShort(answer.length)
                data.write(buf, 0, answer.length)
            }
            ex.sendResponseHeaders(200, out.size().toLong())
            ex.responseBody.use { it.write(out.toByteArray()) }
        }
    }

    private fun captcha(ex: HttpExchange) {
        if (ex.requestMethod == "POST") {
            val form = ex.requestBody.reader().readText().split("&").associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val id = form["id"].orEmpty()
            val right = synchronized(this) { challenges.remove(id) }
            if (right != null && form["answer"]?.trim() == right.toString()) {
                synchronized(this) { solved += id }
                ex.responseHeaders.add("Set-Cookie", "captcha=$id; Path=/")
                return send(ex, 200, "<html><body>Готово</body></html>")
            }
        }
        val a = random.nextInt(10)
        val b = random.nextInt(10)
        val id = UUID.randomUUID().toString()
        synchronized(this) { challenges[id] = a + b }
        send(ex, 200, "<html><body><form method=\"post\" action=\"/captcha\">Сколько будет $a + $b?" +
            "<input type=\"hidden\" name=\"id\" value=\"$id\"><input name=\"answer\"><button>OK</button></form></body></html>")
    }

    private fun send(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
        exit.close()
    }
}
