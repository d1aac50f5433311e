package com.caltatro.edge.gate.decision

/**
 * A provisional-admission lease, as stored and as replicated between gates.
 * [issuedByEdgeDeviceId] is the device that issued it.
 */
data class ProvisionalRecord(
    val tenantId: String,
    val eventId: String,
    val qrSerial: String,
    val idempotencyKey: String,
    val issuedByEdgeDeviceId: String,
    val issuedAtEpochMs: Long,
    val expiresAtEpochMs: Long,
    val used: Boolean,
)
