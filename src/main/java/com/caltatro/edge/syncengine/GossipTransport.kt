package com.caltatro.edge.syncengine

/** Lease gossip between gates. */
interface GossipTransport {

    /** Sends [payload] to every peer. */
    fun send(payload: GossipPayload)

    /** The next received payload, or null when none is waiting; never blocks. */
    fun receive(): GossipPayload?
}
