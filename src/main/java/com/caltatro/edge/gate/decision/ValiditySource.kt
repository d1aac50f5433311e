package com.caltatro.edge.gate.decision

/**
 * Validity lookup the scan engine consults for its status / window / zone gates.
 * Returns the row matching [payloadHashB64], or null.
 */
fun interface ValiditySource {
    /**
     * The key is Base64 text, the same form as signaturePayloadHashB64.
     */
    fun findByPayloadHash(payloadHashB64: String): ValidityRow?
}
