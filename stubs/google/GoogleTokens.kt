// Stand-in for Google's ID tokens, used by the stub server and a stand-in Google provider: not real
// Google tokens. A token is base64url(JSON payload with aud, sub, email, name) + "." +
// base64url(HMAC-SHA256 of that payload under a fixed stand-in key).
package mess.stubs.google

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** What a verified token says about its Google account. */
data class Claims(val subject: String, val email: String, val name: String)

object GoogleTokens {
    private val key = SecretKeySpec("mess-stub-google-key".toByteArray(), "HmacSHA256")
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    private fun sign(payload: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(payload)

    /** A token for [clientId] (its audience) naming the account [subject]. */
    fun mint(clientId: String, subject: String, email: String, name: String): String {
        val payload = buildJsonObject {
            put("aud", clientId)
            put("sub", subject)
            put("email", email)
            put("name", name)
        }.toString().toByteArray()
        return encoder.encodeToString(payload) + "." + encoder.encodeToString(sign(payload))
    }

    /** The token's claims when it is well formed, correctly signed and meant for [clientId]; else null. */
    fun verify(token: String, clientId: String): Claims? = runCatching {
        val (body, signature) = token.split(".").takeIf { it.size == 2 } ?: return null
        val payload = decoder.decode(body)
        if (!MessageDigest.isEqual(sign(payload), decoder.decode(signature))) return null
        val fields = Json.parseToJsonElement(payload.decodeToString()).jsonObject
        fun field(name: String) = fields[name]?.jsonPrimitive?.content
        if (field("aud") != clientId) return null
        Claims(field("sub") ?: return null, field("email").orEmpty(), field("name").orEmpty())
    }.getOrNull()
}
