/*
 * Calls DecisionPipeline.decide with stubbed ports. The defaults form one passing ticket and one
 * live lease, and each assertion changes a single input to reach one deny reason. Some ticket
 * cases also fix which check wins when two would fail. The parsing cases pin ReEntryPolicy's exact
 * text forms.
 */
package com.caltatro.edge.gate.decision

import com.caltatro.edge.crypto.CacheMatchVerifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** [DecisionPipeline]'s gates and [ReEntryPolicy]'s rules. */
@RunWith(RobolectricTestRunner::class)
class DecisionPipelineTest {

    // {"tenant_id":"t-1"}: SHA-256 in Base64, signature "sig", window [NOW, NOW].
    private val row = ValidityRow("tk-1", "valid", emptyList(), NOW, NOW, "c2ln", HASH, ReEntryPolicy.ScanOutRequired)
    /**
     * An unused lease for t-1, e, S and k, issued by d2 and expiring at NOW + 1. The stubbed fleet
     * check below accepts only d2.
     */
    private val lease = ProvisionalRecord("t-1", "e", "S", "k", "d2", 0, NOW + 1, false)

    @Test
    fun ticketPathPassesAndRefusesAtEachGate() {
        val qr = "eyJ0ZW5hbnRfaWQiOiJ0LTEifQ.c2ln"
        // With an empty bound tenant the same ticket still passes, while binding t-2 refuses it.
        assertEquals(ScanDecision.Pass, decide(qr, bound = ""))
        fail("QR_MALFORMED", decide("x"))
        fail("TENANT_MISMATCH", decide(qr, bound = "t-2"))
        fail("NOT_IN_CACHE", decide(qr, null))
        fail("SIGNATURE_MISMATCH", decide(qr + "AA"))
        fail("REVOKED", decide(qr, row.copy(status = "void"), revoked = NOW)) // before status
        // A revocation at NOW + 1 is not yet in effect, and the status compare is case-sensitive,
        // so "VALID" fails.
        fail("STATUS_NOT_VALID", decide(qr, row.copy(status = "VALID"), revoked = NOW + 1))
        // Both window ends are inclusive: the [NOW, NOW] row passes, and moving either end 1 ms
        // past NOW refuses it.
        fail("OUTSIDE_VALIDITY_WINDOW", decide(qr, row.copy(validFromEpochMs = NOW + 1)))
        fail("OUTSIDE_VALIDITY_WINDOW", decide(qr, row.copy(validToEpochMs = NOW - 1)))
        fail("RE_ENTRY_DENIED", decide(qr, state = ScanState(1, "EXIT")))
        // Only the exact lowercase "exit" counts as scanned out; after "EXIT" re-entry is denied.
        assertEquals(ScanDecision.Pass, decide(qr, state = ScanState(1, "exit")))
    }

    @Test
    fun provisionalPathAdmitsALiveLeaseOnce() {
        // {"event_id":"e","qr_serial":"S","idempotency_key":"k"}
        val qr = "eyJldmVudF9pZCI6ImUiLCJxcl9zZXJpYWwiOiJTIiwiaWRlbXBvdGVuY3lfa2V5IjoiayJ9."
        assertEquals(ScanDecision.Provisional("S"), decide(qr))
        fail("PROVISIONAL_NOT_FOUND", decide(qr, lease = null))
        fail("PROVISIONAL_FOREIGN_FLEET", decide(qr, lease = lease.copy(issuedByEdgeDeviceId = "d")))
        fail("PROVISIONAL_USED", decide(qr, lease = lease.copy(used = true)))
        fail("PROVISIONAL_USED", decide(qr, used = true))
        // A lease whose expiry equals NOW is already expired.
        fail("PROVISIONAL_EXPIRED", decide(qr, lease = lease.copy(expiresAtEpochMs = NOW)))
    }

    @Test
    fun reEntryPolicyParsesStrictlyAndCountsPasses() {
        val none = ReEntryPolicy.None
        // A trailing space makes "unlimited " fail, "n: 3" allows a space after the colon, and a
        // zero count "N:0" falls back to None.
        assertEquals(
            listOf(none, ReEntryPolicy.Unlimited, none, ReEntryPolicy.ScanOutRequired, ReEntryPolicy.NTimes(3), none),
            listOf(null, "Unlimited", "unlimited ", "scan-out-required", "n: 3", "N:0").map(ReEntryPolicy::parse),
        )
        // NTimes(2) admits at count 1 but not at 2, so it admits while the count is below n; None
        // admits only a first pass.
        assertTrue(none.admits(0) && ReEntryPolicy.NTimes(2).admits(1))
        assertFalse(none.admits(1) || ReEntryPolicy.NTimes(2).admits(2))
    }

    private fun fail(reason: String, d: ScanDecision) = assertEquals(ScanDecision.Fail(DenyReason.valueOf(reason)), d)

    /**
     * The tenant reader always answers t-1. The serial reader returns S only for payloads
     * containing qr_serial. The cache finds the row only by its exact hash, and only tk-1 can
     * carry a revocation time.
     */
    private fun decide(
        raw: String,
        row: ValidityRow? = this.row,
        revoked: Long? = null,
        state: ScanState = ScanState(0, null),
        bound: String = "t-1",
        lease: ProvisionalRecord? = this.lease,
        used: Boolean = false,
    ) = DecisionPipeline.decide(
        raw,
        GateBinding(bound, "e", "d", null),
        GatePorts(
            object : TenantReader { override fun tenantId(payloadJson: String) = "t-1" },
            { if ("qr_serial" in it) "S" else null },
            CacheMatchVerifier(),
            { h -> row?.takeIf { it.signaturePayloadHashB64 == h } },
            { mapOf("tk-1" to revoked)[it] },
            { state },
            object : ProvisionalMembershipSource {
                override fun lookup(tenantId: String, eventId: String, qrSerial: String, idempotencyKey: String) =
                    lease?.takeIf { "$tenantId $eventId $qrSerial $idempotencyKey" == "t-1 e S k" }

                override fun isQrSerialUsed(qrSerial: String) = used
            },
            { it == "d2" },
        ),
        NOW,
    )

    private companion object {
        const val NOW = 1_000L
        const val HASH = "/6N/P5R7f3Reo28TTJLck01zYwy3g+dq+16Vej5FRiM="
    }
}
