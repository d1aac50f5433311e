package com.caltatro.edge.gate.decision

/**
 * Tenant reader the scan engine consults for scoping.
 *
 * Returns the tenant id the payload belongs to, or null if it cannot be
 * determined.
 */
interface TenantReader {
    /**
     * Takes the raw payload JSON text, so implementations do the parsing.
     */
    fun tenantId(payloadJson: String): String?
}
