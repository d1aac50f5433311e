package com.caltatro.edge.localstore

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider

import com.caltatro.edge.localstore.entities.ProvisionalMembershipEntity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hand-written SQL of the DAOs: scan counting, lease merging, the four-key lookup. */
@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        CaltaTroDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val leases = db.provisionalMembershipDao()

    @After
    fun tearDown() = db.close()

    private fun lease(used: Int) = ProvisionalMembershipEntity(
        "tnt", "evt", "serial-1", "key-1", "dev-a", 1_000L, 9_000L, used, null,
    )

    @Test
    fun recordScanCountsPassesAndKeepsTheLastType() {
        val dao = db.ticketScanStateDao()
        dao.recordScan("t-1", 10L, "entry")
        dao.recordScan("t-1", 20L, "exit")

        val state = dao.get("t-1")!!
        assertEquals(2, state.scannedCount)
        assertEquals("exit", state.lastScanType)
        assertEquals(20L, state.lastScannedAt)
    }

    @Test
    fun usedLeaseStaysUsedWhateverTheIncomingCopySays() {
        leases.upsert(lease(used = 0))
        leases.markUsed("serial-1", 5_000L)
        leases.upsert(lease(used = 0))

        assertTrue(leases.isQrSerialUsed("serial-1"))
        assertEquals(1, leases.lookup("tnt", "evt", "serial-1", "key-1")!!.used)
        assertEquals(5_000L, leases.lookup("tnt", "evt", "serial-1", "key-1")!!.usedAtEpochMs)
    }

    @Test
    fun lookupNeedsAllFourKeys() {
        leases.upsert(lease(used = 0))

        assertNotNull(leases.lookup("tnt", "evt", "serial-1", "key-1"))
        assertNull(leases.lookup("other", "evt", "serial-1", "key-1"))
        assertNull(leases.lookup("tnt", "other", "serial-1", "key-1"))
        assertNull(leases.lookup("tnt", "evt", "other", "key-1"))
        assertNull(leases.lookup("tnt", "evt", "serial-1", "other"))
    }
}
