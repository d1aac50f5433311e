package com.caltatro.edge.gate.provisional

import com.caltatro.edge.gate.decision.ProvisionalRecord
import com.caltatro.edge.syncengine.GossipPayload
import com.caltatro.edge.syncengine.GossipTransport

/**
 * Replicates the provisional-issuance allow-list between devices over gossip.
 *
 * Each row is a lease an originator issued to the bearer of a synthetic QR. The
 * replicator is deliberately small: a push on [onIssuance], a gossip receive loop
 * ([drainIncoming]), and a low-frequency leader-only sweep ([periodicSweep]) that
 * re-broadcasts rows not sent recently.
 *
 * The replicator is free of Android: the leader check is a plain `() -> Boolean`
 * and the transport is the non-suspend [GossipTransport]. That lets the policy be
 * driven in plain JUnit with fakes.
 */
class ProvisionalMembershipReplicator(
    private val transport: GossipTransport,
    private val sink: ProvisionalMembershipSink,
    private val selfDeviceId: String,
    /** `true` iff this device is currently the leader; gates [periodicSweep]. */
    private val isLeader: () -> Boolean,
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    /** Per-row timestamp of the last broadcast of that row; drives the sweep. */
    private val lastBroadcast = mutableMapOf<String, Long>()

    /**
     * A local issuance just wrote a row into the allow-list: persist it and gossip it
     * now, so the lease never depends on the background sweep reaching it.
     */
    fun onIssuance(record: ProvisionalRecord) {
        sink.upsert(record)
        broadcast(record)
    }

    /**
     * Drain inbound gossip into the local table. Called on the receive loop.
     * Returns the count ingested. Ingested rows are only upserted, never re-broadcast
     * here, so no echo occurs.
     */
    fun drainIncoming(): Int {
        var ingested = 0
        while (true) {
            val payload = transport.receive() ?: break
            sink.upsert(payload.toRecord())
            ingested += 1
        }
        return ingested
    }

    /**
     * The leader-only reconcile sweep. No-op on a follower. For each own row it
     * re-broadcasts rows not broadcast within [SWEEP_INTERVAL_MS], healing any
     * missed dissemination.
     */
    fun periodicSweep() {
        if (!isLeader()) return
        val nowMs = now()
        for (row in sink.ownRows()) {
            val last = lastBroadcast[row.qrSerial] ?: 0L
            if (nowMs - last >= SWEEP_INTERVAL_MS) {
                broadcast(row)
            }
        }
    }

    private fun broadcast(record: ProvisionalRecord) {
        transport.send(record.toGossipPayload())
        lastBroadcast[record.qrSerial] = now()
    }

    companion object {
        /** Minimum interval between re-broadcasts of the same row. */
        const val SWEEP_INTERVAL_MS: Long = 60_000L
    }
}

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
