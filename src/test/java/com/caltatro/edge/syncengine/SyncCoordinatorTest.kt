package com.caltatro.edge.syncengine

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider

import com.caltatro.edge.localstore.CaltaTroDatabase
import com.caltatro.edge.localstore.entities.SyncQueueEntity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A drain against a fake backend: the full round, then each way a round falls short. */
@RunWith(RobolectricTestRunner::class)
class SyncCoordinatorTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        CaltaTroDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val queue = db.syncQueueDao()
    private var drained = 0

    /** Takes the ops [accept] picks (null = the push fails) and answers pulls with [pullBody]. */
    private class FakeTransport(
        val accept: (List<SyncQueueEntity>) -> List<String>? = { ops -> ops.map { it.opId } },
        val pullBody: String? = "{}",
    ) : SyncTransport {
        val pushed = mutableListOf<List<SyncQueueEntity>>()

        override fun push(ops: List<SyncQueueEntity>): List<String>? {
            pushed += ops
            return accept(ops)
        }

        override fun pull(): String? = pullBody
    }

    @After
    fun tearDown() = db.close()

    private fun coordinator(transport: SyncTransport) = SyncCoordinator(
        transport, db.validityCacheDao(), queue, db.deviceStateDao(), db.revocationDao(),
    ) { drained += 1 }

    private fun queueOps(vararg ids: String) = ids.forEachIndexed { i, id ->
        queue.insert(SyncQueueEntity(id, "SCAN_EVENT", "{}", i.toLong(), "PENDING", 0))
    }

    private fun attempts(id: String) =
        queue.pending(10).single { it.opId == id }.attemptCount

    @Test
    fun drainPushesTheOutboxAndPullsBindingValidityAndRevocations() {
        queueOps("op-1", "op-2")
        val transport = FakeTransport(
            pullBody = """
                {"device":{"device_id":"dev-1","tenant_id":"tnt","event_id":"evt","gate_id":null},
                 "validity":[{"ticket_id":"t-1","status":"valid","zone_ids":["z1","z2"],
                   "valid_from":"2025-01-01T00:00:00Z","valid_to":null,"hmac_signature_b64":"sig",
                   "signature_payload_hash_b64":"hash","re_entry_policy":null}],
                 "revocations":[{"ticket_id":"t-9","revoked_at":1234}]}
            """.trimIndent(),
        )

        assertTrue(coordinator(transport).drain())

        assertEquals(listOf("op-1", "op-2"), transport.pushed.single().map { it.opId })
        assertTrue(queue.pending(10).isEmpty())
        val device = db.deviceStateDao().get()!!
        assertEquals(listOf("dev-1", "tnt", "evt"), listOf(device.deviceId, device.tenantId, device.boundEventId))
        assertNull(device.boundGateId)
        val row = db.validityCacheDao().findByPayloadHash("hash")!!
        assertEquals(listOf("z1", "z2"), row.zoneIds)
        assertNull(row.validTo)
        assertEquals(1234L, db.revocationDao().findByTicketId("t-9")!!.revokedAt)
        assertEquals(1, drained)
    }

    @Test
    fun refusedPushKeepsEveryRowCountsAnAttemptAndStops() {
        queueOps("op-1", "op-2")

        assertFalse(coordinator(FakeTransport(accept = { null })).drain())

        assertEquals(listOf(1, 1), listOf(attempts("op-1"), attempts("op-2")))
        assertEquals(0, drained)
    }

    @Test
    fun partialTakeRemovesOnlyTheAcceptedRows() {
        queueOps("op-1", "op-2")

        assertTrue(coordinator(FakeTransport(accept = { listOf("op-1") })).drain())

        assertEquals(listOf("op-2"), queue.pending(10).map { it.opId })
        assertEquals(1, attempts("op-2"))
    }

    @Test
    fun emptyOutboxSkipsThePushButStillPulls() {
        val transport = FakeTransport()

        assertTrue(coordinator(transport).drain())

        assertTrue(transport.pushed.isEmpty())
        assertEquals(1, drained)
    }

    @Test
    fun failedPullReturnsFalseWithoutSuccessCallback() {
        assertFalse(coordinator(FakeTransport(pullBody = null)).drain())
        assertEquals(0, drained)
    }
}
