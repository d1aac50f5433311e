package com.caltatro.edge.gate.scan

import com.caltatro.edge.apiclient.UuidV7
import com.caltatro.edge.crypto.PayloadDigest
import com.caltatro.edge.crypto.QrCodec
import com.caltatro.edge.gate.decision.DecisionPipeline
import com.caltatro.edge.gate.decision.GateBinding
import com.caltatro.edge.gate.decision.GatePorts
import com.caltatro.edge.gate.decision.ScanDecision
import com.caltatro.edge.localstore.dao.DeviceStateDao
import com.caltatro.edge.localstore.dao.ProvisionalMembershipDao
import com.caltatro.edge.localstore.dao.SyncQueueDao
import com.caltatro.edge.localstore.dao.TicketScanStateDao
import com.caltatro.edge.localstore.dao.ValidityCacheDao
import com.caltatro.edge.localstore.entities.SyncQueueEntity
import com.caltatro.edge.localstore.entities.getEffectiveTenantId

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Connected-gate QR scan sink — admit the scan synchronously, then persist the
 * resulting `SCAN_EVENT` into [SyncQueueEntity] (the offline-first outbox) for the
 * sync worker to ship to the cloud.
 *
 * Admission is synchronous: [DecisionPipeline.decide] is invoked first and its
 * [ScanDecision] is returned to the caller. The outbox write follows in [persist].
 * Because the decision does not depend on the write, **outbox durability can never
 * delay or nullify a scan outcome** — if the outbox write fails the decision is still
 * returned and the failure is logged.
 *
 * Deps are injectable for tests.
 */
class GateScanProcessor(
    private val ports: GatePorts,
    private val validityDao: ValidityCacheDao,
    private val scanStateDao: TicketScanStateDao,
    private val syncQueueDao: SyncQueueDao,
    private val deviceStateDao: DeviceStateDao,
    /** Marks a provisional lease used once it admits a scan. */
    private val provisionalMembershipDao: ProvisionalMembershipDao,
    /**
     * Wraps the outbox, scan-state and lease writes in one DB transaction so the
     * outbox can never hold a scan whose scan-state write didn't happen (or vice versa).
     * Default runs the block inline for plain tests.
     */
    private val transaction: (() -> Unit) -> Unit = { it() },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val newOpId: () -> String = { UuidV7.generate() },
) {

    /**
     * Evaluate [rawScan] and build a verdict the UI can surface immediately, then — as a
     * best-effort side-effect — record the scan in the outbox + scan state. The decision
     * is independent of the outbox write; a persist failure is logged and swallowed so
     * it can never change or nullify the gate outcome.
     */
    suspend fun process(rawScan: String): ScanDecision {
        val now = now()
        val device = deviceStateDao.get()
        // A missing device row binds to empty ids; GateBinding takes non-null Strings.
        val binding = GateBinding(
            tenantId = device?.getEffectiveTenantId().orEmpty(),
            boundEventId = device?.boundEventId.orEmpty(),
            localDeviceId = device?.deviceId.orEmpty(),
            pilotLabel = null,
        )

        val decision = DecisionPipeline.decide(rawScan, binding, ports, now)

        // Persisted best-effort so a gate outcome can never be nullified (or flipped)
        // by an outbox failure.
        try {
            persist(rawScan, decision, now, device?.deviceId, device?.boundGateId)
        } catch (t: Throwable) {
            Timber.e(t, "gate scan persist failed; admission decision returned but scan not recorded")
        }
        return decision
    }

    /**
     * Write the `SCAN_EVENT` to the outbox and, iff the gate admitted the entry (Pass,
     * Override or Provisional) and a ticket id was resolved, record the scan in
     * `ticket_scan_state`. A Provisional admit also marks its lease used. All writes go
     * through [transaction].
     */
    private fun persist(rawScan: String, decision: ScanDecision, scannedAt: Long, deviceId: String?, gateId: String?) {
        val ticketId = resolveTicketId(rawScan)

        // One queued op per scan, whatever the decision.
        val queueRow = SyncQueueEntity(
            opId = newOpId(),
            operationType = OP_SCAN_EVENT,
            payloadJson = scanEventPayload(deviceId, gateId, ticketId, decision, scannedAt),
            createdAt = scannedAt,
            status = STATUS_PENDING,
            attemptCount = 0,
        )
        transaction {
            syncQueueDao.insert(queueRow)
            if (ticketId != null && isAdmit(decision)) {
                scanStateDao.recordScan(ticketId, scannedAt, SCAN_TYPE_ENTRY)
            }
            // Consume the specific lease a Provisional admit used, keyed by qr_serial.
            val provisional = decision as? ScanDecision.Provisional
            provisional?.qrSerial?.let { provisionalMembershipDao.markUsed(it, scannedAt) }
        }
    }

    /**
     * The `ticket_id` of the validity-cache row matching this scan's payload hash.
     * Null when the scan does not decode or no cached row matches.
     */
    private fun resolveTicketId(rawScan: String): String? {
        val envelope = QrCodec.decode(rawScan) ?: return null
        val cached = validityDao.findByPayloadHash(PayloadDigest.hashB64(envelope.payload))
        return cached?.ticketId
    }

    private fun isAdmit(decision: ScanDecision): Boolean = when (decision) {
        is ScanDecision.Pass -> true
        is ScanDecision.Override -> true
        is ScanDecision.Provisional -> true
        is ScanDecision.Fail -> false
    }

    /**
     * `SCAN_EVENT` payload written to the outbox: a `device_id` envelope carrying a
     * one-element `scans` array of `{ticket_id, decision, deny_reason, scanned_at,
     * client_seq, gate_id}`. Missing values are written as JSON `null`; `client_seq`
     * carries the scan time.
     */
    private fun scanEventPayload(
        deviceId: String?,
        gateId: String?,
        ticketId: String?,
        decision: ScanDecision,
        scannedAt: Long,
    ): String {
        val (decisionWire, denyWire) = when (decision) {
            is ScanDecision.Pass -> "allow" to null
            is ScanDecision.Fail -> "deny" to decision.reason.name
            is ScanDecision.Override -> "override" to null
            is ScanDecision.Provisional -> "allow" to null
        }
        val scan = JSONObject().apply {
            put("ticket_id", ticketId ?: JSONObject.NULL)
            put("decision", decisionWire)
            put("deny_reason", denyWire ?: JSONObject.NULL)
            put("scanned_at", scannedAt)
            put("client_seq", scannedAt)
            put("gate_id", gateId ?: JSONObject.NULL)
        }
        return JSONObject().apply {
            put("device_id", deviceId ?: JSONObject.NULL)
            put("scans", JSONArray().put(scan))
        }.toString()
    }

    private companion object {
        /** Outbox `operation_type` for a gate scan. */
        const val OP_SCAN_EVENT = "SCAN_EVENT"
        /** Initial outbox status; the sync worker picks up PENDING rows. */
        const val STATUS_PENDING = "PENDING"
        /** Scan type recorded on an admitted scan. */
        const val SCAN_TYPE_ENTRY = "entry"
    }
}
