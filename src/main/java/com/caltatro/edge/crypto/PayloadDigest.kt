package com.caltatro.edge.crypto

import java.security.MessageDigest
import java.util.Base64

/**
 * The payload hash a validity row is keyed by.
 */
object PayloadDigest {

    private const val ALGORITHM = "SHA-256"

    /** Standard Base64 of SHA-256 of the UTF-8 [payload]. */
    fun hashB64(payload: String): String =
        Base64.getEncoder().encodeToString(
            MessageDigest.getInstance(ALGORITHM).digest(payload.toByteArray(Charsets.UTF_8)),
        )
}
