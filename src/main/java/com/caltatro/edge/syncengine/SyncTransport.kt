package com.caltatro.edge.syncengine

import com.caltatro.edge.localstore.entities.SyncQueueEntity

/** The backend side of a sync drain. */
interface SyncTransport {

    /** Pushes [ops]; returns the op ids the backend accepted, or null when the request failed. */
    fun push(ops: List<SyncQueueEntity>): List<String>?

    /** The pull JSON (device, validity, revocations), or null when the request failed. */
    fun pull(): String?
}
