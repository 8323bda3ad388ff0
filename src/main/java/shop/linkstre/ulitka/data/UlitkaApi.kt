/*
 * Talks to the VPN API server over HttpURLConnection on the IO dispatcher. redeemInvite generates
 * a keypair locally, posts the invite code and public key, and builds a UlitkaProfile from the
 * reply plus the local private key. fetchWhitelistConfig and fetchRules are GET requests that
 * return null on any failure. Each call opens and disconnects its own connection, and only the
 * base URL is shared between them.
 */
package shop.linkstre.ulitka.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import shop.linkstre.ulitka.vpn.UlitkaNative
import java.net.HttpURLConnection
import java.net.URL

/**
 * API сервера.
 */
object UlitkaApi {
    // The system property "ulitka.api" points the app at another server, such as a local one.
    private val BASE_URL = System.getProperty("ulitka.api") ?: "https://vpn-api.example"

    /**
     * Погасить инвайт-код и получить конфиг.
     * Телефон сам генерирует ключи, отправляет PUBLIC-ключ;
     * приватный остаётся в профиле. assigned_ip возвращает сервер.
     */
    suspend fun redeemInvite(code: String): Result<UlitkaProfile> = withContext(Dispatchers.IO) {
        // runCatching turns every exception, including the error() calls below that carry server
        // messages, into Result.failure, so callers read the message from the failed Result.
        runCatching {
            val kp = JSONObject(UlitkaNative.generateKeypair())
            // The native call reports failure through an "error" key in its JSON; checking it
            // first gives a readable message instead of a JSONException from getString.
            if (kp.has("error")) error("Не удалось сгенерировать ключи")
            val privKey = kp.getString("private_key")
            val pubKey = kp.getString("public_key")
            val deviceName = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} (Android ${android.os.Build.VERSION.RELEASE})"
                .trim()
            val payload = JSONObject().apply {
                // The code is normalized, so " ab12 " is sent as "AB12".
                put("code", code.trim().uppercase())
                put("public_key", pubKey)
                put("device_name", deviceName)
            }
            val url = URL("$BASE_URL/api/v1/redeem")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 4000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            conn.outputStream.use {
                it.write(payload.toString().toByteArray(Charsets.UTF_8))
            }
            val status = conn.responseCode
            // On a non-2xx status the body comes from errorStream, which can be null; orEmpty then
            // yields an empty body.
            val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText().orEmpty()
            conn.disconnect()
            if (status !in 200..299) {
                // Prefers the server's "error" field; if the body is not JSON the raw body is
                // used, and if that is blank the HTTP status text is used.
                val msg = runCatching { JSONObject(body).optString("error", body) }.getOrDefault(body)
                error(msg.ifBlank { "Ошибка сервера (HTTP $status)" })
            }
            val r = JSONObject(body)
            // The private key stays on the device and is only stored in the profile. A missing
            // assigned_ip, server_public_key, endpoint or awg makes getString or getJSONObject
            // throw, which fails the Result.
            UlitkaProfile(
                clientName = r.optString("client_name", "Уличная"),
                assignedIp = r.getString("assigned_ip"),
                privateKey = privKey,
                publicKey = pubKey,
                serverPublicKey = r.getString("server_public_key"),
                presharedKey = r.optString("preshared_key", ""),
                endpoint = r.getString("endpoint"),
                endpointV6 = r.optString("endpoint_v6", "[2001:db8::1]:44454")
                    .takeIf { it.isNotBlank() } ?: "[2001:db8::1]:44454",
                awgJson = r.getJSONObject("awg").toString(),
            )
        }
    }

    // Whitelist-настройки профиля с сервера. При любой ошибке (в т.ч. SSL),
    // ответе не 200 или пустом теле → null.
    suspend fun fetchWhitelistConfig(publicKey: String): WhitelistConfig? = withContext(Dispatchers.IO) {
        // A blank key returns null without making a request.
        if (publicKey.isBlank()) return@withContext null
        runCatching {
            // The key is URL-encoded so characters such as '+' or '/' survive in the query string.
            val enc = java.net.URLEncoder.encode(publicKey.trim(), "UTF-8")
            val conn = (URL("$BASE_URL/api/v1/profile/whitelist?public_key=$enc")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6000
                readTimeout = 8000
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
            }
            // Only an exact 200 is read; other 2xx codes also lead to null.
            val body = if (conn.responseCode != 200) null
                else conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()
            // A blank or missing transport falls back to "yandex"; invalid JSON throws, and
            // getOrNull maps that to null.
            if (body.isNullOrBlank()) null else JSONObject(body).let { j ->
                WhitelistConfig(
                    enabled = j.optBoolean("enabled", false),
                    transport = j.optString("transport", "yandex").ifBlank { "yandex" },
                    docUrl = j.optString("doc_url", ""),
                    key = j.optString("key", ""),
                )
            }
        }.getOrNull()
    }

    // Правила с сервера: сырое тело ответа, null при ошибке или ответе не 200.
    suspend fun fetchRules(): String? = withContext(Dispatchers.IO) {
        // The body is returned unparsed; any exception, including a timeout, yields null.
        runCatching {
            val conn = (URL("$BASE_URL/api/v1/rules").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 10000
            }
            val body = if (conn.responseCode != 200) null
                else conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()
            body
        }.getOrNull()
    }
}
