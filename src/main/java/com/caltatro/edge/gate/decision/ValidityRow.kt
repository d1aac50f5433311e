package com.caltatro.edge.gate.decision

/**
 * Validity row the scan engine consumes for its status / window / zone gates.
 *
 *  * [ticketId] — ticket id.
 *  * [status] — ticket status.
 *  * [zoneIds] — the ticket's zone allowlist.
 *  * [validFromEpochMs]/[validToEpochMs] — optional validity window bounds.
 *  * [hmacSignatureB64] — HMAC signature, Base64.
 *  * [signaturePayloadHashB64] — hash of the signed payload, Base64.
 *  * [reEntryPolicy] — the ticket's re-entry policy.
 */
data class ValidityRow(
    val ticketId: String,
    val status: String,
    val zoneIds: List<String>,
    val validFromEpochMs: Long?,
    val validToEpochMs: Long?,
    val hmacSignatureB64: String,
    val signaturePayloadHashB64: String,
    val reEntryPolicy: ReEntryPolicy,
)
