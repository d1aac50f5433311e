@file:JvmName("ProvisionalMembershipReplicatorKt")

package com.caltatro.edge.gate.provisional

import com.caltatro.edge.gate.decision.ProvisionalRecord
import com.caltatro.edge.syncengine.GossipPayload

/** gate row -> wire payload. */
fun ProvisionalRecord.toGossipPayload(): GossipPayload = GossipPayload(
    tenantId = tenantId,
    eventId = eventId,
    qrSerial = qrSerial,
    idempotencyKey = idempotencyKey,
    deviceId = issuedByEdgeDeviceId,
    issuedAtEpochMs = issuedAtEpochMs,
    expiresAtEpochMs = expiresAtEpochMs,
    used = used,
)

/** wire payload -> gate row. All fields carried, including `used`. */
fun GossipPayload.toRecord(): ProvisionalRecord = ProvisionalRecord(
    tenantId = tenantId,
    eventId = eventId,
    qrSerial = qrSerial,
    idempotencyKey = idempotencyKey,
    issuedByEdgeDeviceId = deviceId,
    issuedAtEpochMs = issuedAtEpochMs,
    expiresAtEpochMs = expiresAtEpochMs,
    used = used,
)
