package com.caltatro.edge.syncengine

/** A provisional lease as sent between gates; [deviceId] is the issuing device. */
data class GossipPayload(
    val tenantId: String,
    val eventId: String,
    val qrSerial: String,
    val idempotencyKey: String,
    val deviceId: String,
    val issuedAtEpochMs: Long,
    val expiresAtEpochMs: Long,
    val used: Boolean,
)
