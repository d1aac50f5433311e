package com.caltatro.edge.gate.decision

/**
 * Why [DecisionPipeline] refused a scan: one value per refusing gate, in gate order.
 * The name goes on the wire as a scan event's `deny_reason`.
 */
enum class DenyReason {
    QR_MALFORMED,
    TENANT_MISMATCH,
    PROVISIONAL_NOT_FOUND,
    PROVISIONAL_FOREIGN_FLEET,
    PROVISIONAL_USED,
    PROVISIONAL_EXPIRED,
    NOT_IN_CACHE,
    SIGNATURE_MISMATCH,
    REVOKED,
    STATUS_NOT_VALID,
    OUTSIDE_VALIDITY_WINDOW,
    RE_ENTRY_DENIED,
}
