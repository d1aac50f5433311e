/*
 * Exercises SyncCoordinator.drain against a fake SyncTransport and an in-memory database. The
 * drain helper queues rows, builds a coordinator whose push returns the given accepted ids (null
 * for failure) and whose pull returns the given JSON (null for failure), then runs one drain.
 * Counters record how often push and the completion callback ran, and attempts() shows which rows
 * stayed pending and how often they were tried.
 */
package com.caltatro.edge.syncengine

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider

import com.caltatro.edge.localstore.CaltaTroDatabase
import com.caltatro.edge.localstore.entities.SyncQueueEntity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Drain branches the HTTP round in GateAppTest misses. */
@RunWith(RobolectricTestRunner::class)
class SyncCoordinatorTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        CaltaTroDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val queue = db.syncQueueDao()
    /**
     * Incremented on each push call.
     */
    private var pushes = 0
    /**
     * Incremented each time the coordinator's callback runs.
     */
    private var drained = 0

    @After
    fun tearDown() = db.close()

    /** Queues [ids] and drains; the backend takes [accept] (null: push fails), answers [pull]. */
    private fun drain(vararg ids: String, accept: List<String>? = null, pull: String? = "{}"): Boolean {
        // Each id becomes a PENDING row with no attempts.
        ids.forEach { queue.insert(SyncQueueEntity(it, "SCAN", "{}", 0, "PENDING", 0)) }
        val backend = object : SyncTransport {
            // Returning null stands for a failed push.
            override fun push(ops: List<SyncQueueEntity>) = accept.also { pushes++ }
            // Returning null stands for a failed pull.
            override fun pull() = pull
        }
        return SyncCoordinator(
            backend, db.validityCacheDao(), queue, db.deviceStateDao(), db.revocationDao(),
        ) { drained++ }.drain()
    }

    /**
     * Maps each still-pending op to its attempt count, at most 9 rows.
     */
    private fun attempts() = queue.pending(9).associate { it.opId to it.attemptCount }

    @Test
    fun partialTakeThenPullStoresDeviceValidityAndRevocation() {
        val pull = """{"device":{"device_id":"d"},"revocations":[{"ticket_id":"r","revoked_at":5}],
            "validity":[{"ticket_id":"t","status":"valid","hmac_signature_b64":"s","signature_payload_hash_b64":"h"}]}"""
        // The backend accepts only "a"; "b" stays queued, yet the drain continues to the pull and
        // succeeds.
        assertEquals(true, drain("a", "b", accept = listOf("a"), pull = pull))
        // The accepted row is gone and the unaccepted one has one attempt recorded.
        assertEquals(mapOf("b" to 1), attempts())
        assertEquals("d", db.deviceStateDao().get()!!.deviceId)
        assertEquals("t", db.validityCacheDao().findByPayloadHash("h")!!.ticketId)
        assertEquals(5L, db.revocationDao().findByTicketId("r")!!.revokedAt)
        assertEquals(1, drained)
    }

    @Test
    fun refusedPushKeepsRowsAndStops() {
        // A null accept list makes the drain return false without reaching the callback.
        assertEquals(false, drain("a", "b"))
        // Both rows stay queued, each with one attempt counted.
        assertEquals(mapOf("a" to 1, "b" to 1), attempts())
        assertEquals(0, drained)
    }

    @Test
    fun emptyOutboxSkipsThePush() {
        assertEquals(true, drain())
        // With no rows, push is never called, but the pull and the callback still run once.
        assertEquals(listOf(0, 1), listOf(pushes, drained))
    }

    @Test
    fun failedPullStopsBeforeTheCallback() {
        // A successful push followed by a failed pull makes the drain return false without
        // reaching the callback.
        assertEquals(false, drain("a", accept = listOf("a"), pull = null))
        assertEquals(listOf(1, 0), listOf(pushes, drained))
    }
}
