/*
 * Uses the application's own container, database and processor under Robolectric and seeds one
 * lease. It then scans that lease's provisional QR twice: the first scan admits and marks the
 * serial used, and the second is refused as already used.
 */
package com.caltatro.edge.gate.scan

import android.util.Base64
import androidx.test.core.app.ApplicationProvider

import com.caltatro.edge.gate.GateApplication
import com.caltatro.edge.gate.decision.DenyReason
import com.caltatro.edge.gate.decision.ScanDecision
import com.caltatro.edge.localstore.entities.ProvisionalMembershipEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Provisional admission through the processor that GateApplication's container wires. */
@RunWith(RobolectricTestRunner::class)
class GateScanJobTest {

    @Test
    fun provisionalLeaseAdmitsOnceAndIsMarkedUsed() = runBlocking(Dispatchers.IO) {
        val container = ApplicationProvider.getApplicationContext<GateApplication>().container
        val leases = container.database.provisionalMembershipDao()
        val now = System.currentTimeMillis()
        // The lease is live for the next 60 s of real time, unused, with no used time.
        leases.upsert(ProvisionalMembershipEntity("t1", "e1", "P-1", "idem-1", "dev-9", now, now + 60_000L, 0, null))
        val payload = """{"tenant_id":"t1","event_id":"e1","qr_serial":"P-1","idempotency_key":"idem-1"}"""
        // URL-safe, unpadded, single-line Base64 of the payload followed by a dot with nothing
        // after it. This is the provisional QR form that the pipeline tests also use.
        val qr = Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + "."

        assertEquals(ScanDecision.Provisional("P-1"), container.processor.process(qr))
        assertTrue(leases.isQrSerialUsed("P-1"))
        assertEquals(ScanDecision.Fail(DenyReason.PROVISIONAL_USED), container.processor.process(qr))
    }
}
