package com.caltatro.edge.gate.decision

/**
 * Provisional leases the scan engine consults on the provisional path.
 */
interface ProvisionalMembershipSource {
    /** The lease for exactly this tenant, event, serial and idempotency key, or null. */
    fun lookup(tenantId: String, eventId: String, qrSerial: String, idempotencyKey: String): ProvisionalRecord?

    /** Whether any lease with [qrSerial] has already admitted a scan. */
    fun isQrSerialUsed(qrSerial: String): Boolean
}
