package com.caltatro.edge.gate.decision

/**
 * Per-ticket scan-state lookup the scan engine consults for the re-entry gate.
 *
 * Returns the [ScanState] recorded for the ticket.
 */
fun interface ScanStateSource {
    /**
     * The return is non-null, so a ticket with no history needs ScanState(0, null).
     */
    fun lookup(ticketId: String): ScanState
}
