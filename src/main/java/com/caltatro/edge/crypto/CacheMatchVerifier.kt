package com.caltatro.edge.crypto

import com.caltatro.edge.gate.decision.ValidityRow
import java.security.MessageDigest
import java.util.Base64

/**
 * Checks a scanned QR against its cached validity row without any key: the gate holds no
 * HMAC key, so the QR's signature must be the one the backend cached for that payload.
 */
class CacheMatchVerifier {

    /**
     * True when the envelope's signature equals the row's `hmacSignatureB64` (constant-time)
     * and its payload hash equals the row's `signaturePayloadHashB64`.
     */
    fun matches(envelope: QrEnvelope, row: ValidityRow): Boolean {
        val expected = try {
            Base64.getDecoder().decode(row.hmacSignatureB64)
        } catch (_: IllegalArgumentException) {
            return false
        }
        return MessageDigest.isEqual(envelope.signature, expected) &&
            PayloadDigest.hashB64(envelope.payload) == row.signaturePayloadHashB64
    }
}
