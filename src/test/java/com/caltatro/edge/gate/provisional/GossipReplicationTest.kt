/*
 * Uses two in-memory databases as two gates' tables and a settable clock, and wires
 * ProvisionalMembershipReplicator over either real UDP or an in-memory transport. One test sends a
 * lease from device a to device b over loopback. The other checks that received payloads are not
 * re-sent, and when the periodic sweep re-sends own rows.
 */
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lease gossip over UDP into Room, and the replicator's echo and sweep rules. */
@RunWith(RobolectricTestRunner::class)
class GossipReplicationTest {
    private val dbs = List(2) {
        // Main-thread queries are allowed because the tests call the DAOs directly on the test
        // thread.
        Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CaltaTroDatabase::class.java)
            .allowMainThreadQueries().build()
    }
    /**
     * A fake clock read by every replicator; the tests move it to cross the sweep interval.
     */
    private var now = 0L

    @After
    fun tearDown() = dbs.forEach { it.close() }

    /** Device [device] over the table of dbs[db]. */
    private fun replicator(t: GossipTransport, db: Int, device: String, leader: () -> Boolean) =
        ProvisionalMembershipReplicator(
            t, DaoProvisionalMembershipSink(dbs[db].provisionalMembershipDao()) { device }, device, leader,
        ) { now }

    private fun record(serial: String, device: String) = ProvisionalRecord("t", "e", serial, "k", device, 1, 9, false)

    @Test
    fun issuanceOnOneGateLandsInThePeersTable() {
        // Port 0 binds any free port, and A's only peer is B's actual port on loopback.
        UdpGossipTransport(0, emptyList()).use { udpB ->
            UdpGossipTransport(0, listOf(InetSocketAddress("127.0.0.1", udpB.localPort))).use { udpA ->
                replicator(udpA, 0, "a") { true }.onIssuance(record("s", "a"))
                val b = replicator(udpB, 1, "b") { true }
                var tries = 0
                // UDP delivery is asynchronous, so B polls up to 500 times, 10 ms apart, until
                // drainIncoming reports a stored payload.
                while (b.drainIncoming() == 0 && tries++ < 500) Thread.sleep(10)
            }
        }
        assertEquals("a", dbs[1].provisionalMembershipDao().lookup("t", "e", "s", "k")!!.deviceId)
    }

    @Test
    fun noEchoAndOnlyTheLeaderSweepsOwnRowsAfterTheInterval() {
        val inbox = ArrayDeque(listOf(record("foreign", "b").toGossipPayload()))
        val sent = mutableListOf<String>()
        var leader = false
        val replicator = replicator(object : GossipTransport {
            override fun send(payload: GossipPayload) { sent += payload.qrSerial }
            override fun receive() = inbox.removeFirstOrNull()
        }, 0, "a") { leader }
        replicator.onIssuance(record("own", "a"))
        // The foreign payload is stored. The later check that sent holds only "own" shows it was
        // never gossiped back.
        assertEquals(1, replicator.drainIncoming())

        // The clock starts at 0, so this is one full interval. A follower sends nothing here, and
        // one millisecond short of the interval the leader sends nothing either.
        now = ProvisionalMembershipReplicator.SWEEP_INTERVAL_MS
        replicator.periodicSweep() // follower
        leader = true
        now -= 1
        replicator.periodicSweep() // too soon
        assertEquals(listOf("own"), sent)
        now += 1
        replicator.periodicSweep()
        // At exactly the interval the leader re-sends its own row and not the foreign one.
        assertEquals(listOf("own", "own"), sent)
    }
}
