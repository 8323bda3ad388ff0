package shop.linkstre.ulitka.data

import org.json.JSONObject

data class UlitkaProfile(
    val clientName: String,
    val assignedIp: String,
    val privateKey: String,
    val publicKey: String = "",
    val serverPublicKey: String,
    val presharedKey: String,
    val endpoint: String,
    val endpointV6: String = "[::ffff:203.0.113.1]:44454",
    val awgJson: String,
) {
    fun assignedIpOnly(): String =
        assignedIp.substringBefore("/")

    fun resolvedPublicKey(): String =
        publicKey.ifBlank {
            // A failed derivation yields an empty key, not an exception.
            runCatching { Curve25519Pub.publicKeyFromPrivate(privateKey) }.getOrDefault("")
        }

    fun toEngineConfigJson(activeEndpoint: String = endpoint): String = JSONObject().apply {
        put("private_key", privateKey)
        put("server_public_key", serverPublicKey)
        put("preshared_key", presharedKey)
        put("endpoint", activeEndpoint)
        put("mtu", 1280)
        // awgJson must parse as a JSON object, or this throws.
        put("awg", JSONObject(awgJson))
    }.toString()
}
