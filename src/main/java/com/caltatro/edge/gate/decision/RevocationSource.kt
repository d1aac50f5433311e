package com.caltatro.edge.gate.decision

/**
 * Revocation lookup for the scan engine's revocation gate.
 *
 *  * [revokedEffectiveAt] — returns the instant a revocation for [ticketId] takes
 *    effect, or null when the ticket is not revoked.
 */
fun interface RevocationSource {
    /**
     * ticketId is nullable, so implementations must accept a null id.
     */
    fun revokedEffectiveAt(ticketId: String?): Long?
}
