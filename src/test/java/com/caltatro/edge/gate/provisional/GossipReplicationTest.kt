package com.caltatro.edge.gate.provisional

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider

import com.caltatro.edge.gate.decision.ProvisionalRecord
import com.caltatro.edge.localstore.CaltaTroDatabase
import com.caltatro.edge.syncengine.GossipPayload
import com.caltatro.edge.syncengine.GossipTransport
import com.caltatro.edge.syncengine.UdpGossipTransport

import java.net.InetSocketAddress

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lease gossip over UDP into Room, and the replicator's echo and sweep rules. */
@RunWith(RobolectricTestRunner::class)
class GossipReplicationTest {
    private val dbs = mutableListOf<CaltaTroDatabase>()
    private val transports = mutableListOf<UdpGossipTransport>()

    @After
    fun tearDown() {
        transports.forEach { it.close() }
        dbs.forEach { it.close() }
    }

    private fun newDb() = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        CaltaTroDatabase::class.java,
    ).allowMainThreadQueries().build().also { dbs += it }

    private fun udp(peerPort: Int?) =
        UdpGossipTransport(0, listOfNotNull(peerPort?.let { InetSocketAddress("127.0.0.1", it) }))
            .also { transports += it }

    private fun record(serial: String, device: String) =
        ProvisionalRecord("tnt", "evt", serial, "key-$serial", device, 1_000L, 9_000L, used = false)

    /** Records what is sent; [receive] hands out [inbox] in order. */
    private class FakeGossip : GossipTransport {
        val inbox = ArrayDeque<GossipPayload>()
        val sent = mutableListOf<GossipPayload>()

        override fun send(payload: GossipPayload) {
            sent += payload
        }

        override fun receive(): GossipPayload? = inbox.removeFirstOrNull()
    }

    @Test
    fun issuanceOnOneGateLandsInThePeersTable() {
        val dbB = newDb()
        val udpB = udp(peerPort = null)
        val udpA = udp(peerPort = udpB.localPort)
        val dbA = newDb()
        val a = ProvisionalMembershipReplicator(
            udpA, DaoProvisionalMembershipSink(dbA.provisionalMembershipDao()) { "dev-a" }, "dev-a", { true },
        )
        val b = ProvisionalMembershipReplicator(
            udpB, DaoProvisionalMembershipSink(dbB.provisionalMembershipDao()) { "dev-b" }, "dev-b", { true },
        )

        a.onIssuance(record("serial-1", "dev-a"))

        val deadline = System.currentTimeMillis() + 5_000L
        var ingested = 0
        while (ingested == 0 && System.currentTimeMillis() < deadline) {
            ingested = b.drainIncoming()
            if (ingested == 0) Thread.sleep(10)
        }
        val row = dbB.provisionalMembershipDao().lookup("tnt", "evt", "serial-1", "key-serial-1")!!
        assertEquals("dev-a", row.deviceId)
        assertEquals(1, dbA.provisionalMembershipDao().ownRows("dev-a").size)
    }

    @Test
    fun ingestDoesNotEchoAndOnlyTheLeaderSweepsOwnRowsAfterTheInterval() {
        val gossip = FakeGossip()
        var leader = false
        var now = 0L
        val replicator = ProvisionalMembershipReplicator(
            gossip, DaoProvisionalMembershipSink(newDb().provisionalMembershipDao()) { "dev-a" }, "dev-a",
            { leader }, { now },
        )
        replicator.onIssuance(record("own", "dev-a"))
        gossip.inbox += record("foreign", "dev-b").toGossipPayload()

        assertEquals(1, replicator.drainIncoming())
        assertEquals(listOf("own"), gossip.sent.map { it.qrSerial })

        now = ProvisionalMembershipReplicator.SWEEP_INTERVAL_MS
        replicator.periodicSweep()
        assertEquals(1, gossip.sent.size)

        leader = true
        now = ProvisionalMembershipReplicator.SWEEP_INTERVAL_MS - 1
        replicator.periodicSweep()
        assertEquals(1, gossip.sent.size)

        now = ProvisionalMembershipReplicator.SWEEP_INTERVAL_MS
        replicator.periodicSweep()
        assertEquals(listOf("own", "own"), gossip.sent.map { it.qrSerial })
        assertTrue(gossip.sent.none { it.qrSerial == "foreign" })
    }
}
