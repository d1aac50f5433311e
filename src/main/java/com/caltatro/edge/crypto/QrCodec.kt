package com.caltatro.edge.crypto

import java.nio.ByteBuffer
import java.util.Base64

import org.json.JSONObject

/**
 * Decodes the QR text `base64url(payload JSON) + "." + base64url(HMAC-SHA256)`.
 */
object QrCodec {

    /**
     * The envelope, or null when the text has no dot, a part is not base64url, or the payload
     * is not UTF-8 text of a JSON object.
     */
    fun decode(raw: String): QrEnvelope? {
        val dot = raw.indexOf('.')
        if (dot < 0) return null
        return try {
            val decoder = Base64.getUrlDecoder()
            val payloadBytes = decoder.decode(raw.substring(0, dot))
            val signature = decoder.decode(raw.substring(dot + 1))
            // A strict decoder: malformed UTF-8 throws instead of turning into U+FFFD.
            val payload = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(payloadBytes)).toString()
            JSONObject(payload)
            QrEnvelope(payload, signature)
        } catch (_: Exception) {
            null
        }
    }
}
