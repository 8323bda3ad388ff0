// Stand-in for the app's API server, on this machine: POST /api/v1/redeem spends one of the invite
// codes it was started with and assigns the next client address, GET /api/v1/profile/whitelist
// gives the whitelist settings it was started with to a redeemed key, GET /api/v1/rules serves the
// rules data file. Its own key pair is real; endpoints point at the given VPN peer.
package shop.linkstre.ulitka.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64

class ApiServer(
    inviteCodes: Collection<String>,
    private val endpoint: String,
    private val endpointV6: String,
    private val whitelist: JSONObject,
    private val rulesFile: File,
) : AutoCloseable {
    private val random = SecureRandom()
    private val unspent = inviteCodes.map { it.trim().uppercase() }.toMutableSet()
    private val clients = HashMap<String, String>()
    private val serverPublicKey = base64(X25519PrivateKeyParameters(random).generatePublicKey().encoded)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/redeem") { ex -> handle(ex) { redeem(JSONObject(ex.requestBody.reader().readText())) } }
        server.createContext("/api/v1/profile/whitelist") { ex ->
            handle(ex) {
                val key = URLDecoder.decode(ex.requestURI.rawQuery.orEmpty().substringAfter("public_key="), "UTF-8")
                synchronized(this) { if (key in clients) 200 to whitelist else 404 to JSONObject().put("error", "Неизвестный ключ") }
            }
        }
        server.createContext("/api/v1/rules") { ex -> handle(ex) { 200 to JSONObject(rulesFile.readText()) } }
        server.start()
    }

    @Synchronized
    private fun redeem(req: JSONObject): Pair<Int, JSONObject> {
        val publicKey = req.optString("public_key")
        if (runCatching { Base64.getDecoder().decode(publicKey).size }.getOrNull() != 32) {
            return 400 to JSONObject().put("error", "Неверный публичный ключ")
        }
        if (!unspent.remove(req.optString("code"))) {
            return 403 to JSONObject().put("error", "Инвайт-код недействителен или уже использован")
        }
        val ip = "10.77.0.${clients.size + 2}/32"
        clients[publicKey] = ip
        return 200 to JSONObject()
            .put("client_name", req.optString("device_name", "Уличная"))
            .put("assigned_ip", ip)
            .put("server_public_key", serverPublicKey)
            .put("preshared_key", base64(ByteArray(32).also(random::nextBytes)))
            .put("endpoint", endpoint)
            .put("endpoint_v6", endpointV6)
            .put("awg", JSONObject().put("jc", 4).put("jmin", 40).put("jmax", 70).put("h1", 1).put("h2", 2).put("h3", 3).put("h4", 4))
    }

    private fun handle(ex: HttpExchange, answer: () -> Pair<Int, JSONObject>) {
        val (code, body) = runCatching(answer).getOrElse { 400 to JSONObject().put("error", "Неверный запрос") }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    override fun close() = server.stop(0)
}
