package com.caltatro.edge.gate.provisional

import com.caltatro.edge.gate.decision.ProvisionalRecord

/**
 * Access to the gate's `provisional_membership` table used by the gossip
 * replicator: writes of local and inbound rows, and the rows to re-broadcast.
 */
interface ProvisionalMembershipSink {

    /** Insert/overwrite a row, from a local issuance or an inbound gossip payload. */
    fun upsert(record: ProvisionalRecord)

    /**
     * Rows this device is the originator for — the set the leader-only sweep
     * re-broadcasts.
     */
    fun ownRows(): List<ProvisionalRecord>
}
