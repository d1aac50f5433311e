/*
 * Turns one raw scan into a ScanDecision by running checks in a fixed order and returning at the
 * first refusal. decide handles decoding, the tenant and the ticket path, and decideProvisional
 * handles leases. Every lookup goes through GatePorts, and the clock is passed in as nowEpochMs.
 */
package com.caltatro.edge.gate.decision

import com.caltatro.edge.crypto.PayloadDigest
import com.caltatro.edge.crypto.QrCodec

import org.json.JSONObject

/**
 * The gate's admission decision: the first refusing gate wins, in this order. Decode, tenant;
 * then a payload with a `qr_serial` takes the provisional path (lease, fleet, used, expiry),
 * any other the ticket path (cache row, signature, revocation, status, window, re-entry).
 */
object DecisionPipeline {

    private const val STATUS_VALID = "valid"
    private const val EVENT_ID = "event_id"
    private const val IDEMPOTENCY_KEY = "idempotency_key"

    fun decide(rawScan: String, binding: GateBinding, ports: GatePorts, nowEpochMs: Long): ScanDecision {
        val envelope = QrCodec.decode(rawScan) ?: return fail(DenyReason.QR_MALFORMED)
        val tenantId = ports.payload.tenantId(envelope.payload)
        // A blank binding tenant skips this gate. Otherwise a payload whose tenant reads as null
        // never matches the bound tenant.
        if (binding.tenantId.isNotBlank() && tenantId != binding.tenantId) {
            return fail(DenyReason.TENANT_MISMATCH)
        }
        val qrSerial = ports.qr.qrSerial(envelope.payload)
        // The presence of a serial alone picks the path, so a provisional QR never reaches the
        // cache or signature checks.
        if (qrSerial != null) return decideProvisional(envelope.payload, tenantId, qrSerial, ports, nowEpochMs)

        val row = ports.cacheLookup.findByPayloadHash(PayloadDigest.hashB64(envelope.payload))
            ?: return fail(DenyReason.NOT_IN_CACHE)
        return when {
            !ports.verifier.matches(envelope, row) -> fail(DenyReason.SIGNATURE_MISMATCH)
            // A revocation counts only once its effective time has come. One effective at 1000
            // refuses a scan at 1000 but not one at 999.
            ports.revocation.revokedEffectiveAt(row.ticketId)?.let { it <= nowEpochMs } == true ->
                fail(DenyReason.REVOKED)
            row.status != STATUS_VALID -> fail(DenyReason.STATUS_NOT_VALID)
            // Each bound is optional and inclusive. With validFrom 100 and validTo 200, scans at
            // 100 and 200 pass, while scans at 99 and 201 are refused.
            row.validFromEpochMs?.let { nowEpochMs < it } == true ||
                row.validToEpochMs?.let { nowEpochMs > it } == true -> fail(DenyReason.OUTSIDE_VALIDITY_WINDOW)
            !ports.scanState.lookup(row.ticketId).let { row.reEntryPolicy.admits(it.priorScanCount, it.lastScanType) } ->
                fail(DenyReason.RE_ENTRY_DENIED)
            else -> ScanDecision.Pass
        }
    }

    /** The lease is keyed by the payload's tenant, `event_id`, serial and `idempotency_key`. */
    private fun decideProvisional(
        payloadJson: String,
        tenantId: String?,
        qrSerial: String,
        ports: GatePorts,
        nowEpochMs: Long,
    ): ScanDecision {
        val json = JSONObject(payloadJson)
        // A payload with no tenant cannot key a lease, so it is reported as not found. A missing
        // event_id or idempotency_key becomes an empty string through optString.
        val lease = tenantId?.let {
            ports.provisional.lookup(it, json.optString(EVENT_ID), qrSerial, json.optString(IDEMPOTENCY_KEY))
        } ?: return fail(DenyReason.PROVISIONAL_NOT_FOUND)
        return when {
            !ports.fleet.isSameFleet(lease.issuedByEdgeDeviceId) -> fail(DenyReason.PROVISIONAL_FOREIGN_FLEET)
            // isQrSerialUsed catches a recorded use on any lease with this serial, not only the
            // row just found.
            lease.used || ports.provisional.isQrSerialUsed(qrSerial) -> fail(DenyReason.PROVISIONAL_USED)
            // Expiry is exclusive: a lease expiring at 500 is refused at 500.
            nowEpochMs >= lease.expiresAtEpochMs -> fail(DenyReason.PROVISIONAL_EXPIRED)
            else -> ScanDecision.Provisional(qrSerial)
        }
    }

    private fun fail(reason: DenyReason) = ScanDecision.Fail(reason)
}
