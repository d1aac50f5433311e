/*
 * Runs the DAOs' SQL against an in-memory Room database: scan counting on repeated recordScan
 * calls, a lease keeping its used mark when an unused copy is upserted again, and a lookup that
 * matches only when all four keys agree. Each test gets a new instance, so the fields rebuild the
 * database and reinsert the lease every time.
 */
package com.caltatro.edge.localstore

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider

import com.caltatro.edge.localstore.entities.ProvisionalMembershipEntity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The DAOs' own SQL: scan counting, lease merging, the four-key lookup. */
@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    /**
     * Main-thread queries are allowed because the tests call the DAOs directly.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        CaltaTroDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val lease = ProvisionalMembershipEntity("t", "e", "s", "k", "d", 1, 9, 0, null)
    /**
     * Upserted as the DAO is fetched, so every test starts with this one row.
     */
    private val leases = db.provisionalMembershipDao().apply { upsert(lease) }

    @After
    fun tearDown() = db.close()

    @Test
    fun recordScanCountsAndKeepsTheLastType() {
        val scans = db.ticketScanStateDao()
        scans.recordScan("x", 10, "entry")
        scans.recordScan("x", 20, "exit")
        val state = scans.get("x")!!
        // Two scans give a count of 2, and the type and time come from the later call.
        assertEquals(listOf(2, "exit", 20L), listOf(state.scannedCount, state.lastScanType, state.lastScannedAt))
    }

    @Test
    fun usedLeaseStaysUsedAfterAnUnusedCopyArrives() {
        // Marks the lease used at time 5.
        leases.markUsed("s", 5)
        // The incoming row is unused, yet the stored flag and time must survive it.
        leases.upsert(lease)
        val row = leases.lookup("t", "e", "s", "k")!!
        assertEquals(listOf<Any>(1, 5L), listOf(row.used, row.usedAtEpochMs))
    }

    @Test
    fun lookupNeedsAllFourKeys() {
        // True when a lookup with these four keys returns a row.
        fun found(vararg k: String) = leases.lookup(k[0], k[1], k[2], k[3]) != null
        assertEquals(
            listOf(true, false, false, false, false),
            listOf(found("t", "e", "s", "k"), found("x", "e", "s", "k"), found("t", "x", "s", "k"),
                found("t", "e", "x", "k"), found("t", "e", "s", "x")),
        )
    }
}
