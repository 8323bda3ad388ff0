package shop.linkstre.ulitka.data

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import java.util.Base64

/** Публичный X25519-ключ из приватного (оба в base64), как у WireGuard. */
object Curve25519Pub {
    /** A key that is not base64 or not 32 bytes long throws. */
    fun publicKeyFromPrivate(privateKey: String): String {
        val raw = Base64.getDecoder().decode(privateKey.trim())
        val pub = X25519PrivateKeyParameters(raw, 0).generatePublicKey().encoded
        return Base64.getEncoder().encodeToString(pub)
    }
}
