package com.caltatro.edge.apiclient

import java.util.Base64

import org.json.JSONObject

/** A minted device session: the bearer token and the `tenant_id` claim it carries. */
data class SessionInfo(val token: String, val tenantId: String?)

/**
 * Reads the device-session answer `{"token": "header.claims.signature"}`; the claims part is
 * base64url JSON carrying `tenant_id`. The signature is the server's business, not checked here.
 */
object SessionCodec {
    /** Null when the body is not JSON or carries no token; tenantId null when unreadable. */
    fun decode(responseBody: String): SessionInfo? {
        val token = runCatching { JSONObject(responseBody).optString("token") }.getOrNull()
        if (token.isNullOrBlank()) return null
        val tenantId = runCatching {
            val claims = String(Base64.getUrlDecoder().decode(token.split('.')[1]), Charsets.UTF_8)
            JSONObject(claims).optString("tenant_id").ifBlank { null }
        }.getOrNull()
        return SessionInfo(token, tenantId)
    }
}
