package com.caltatro.edge.gate.decision

import com.caltatro.edge.crypto.CacheMatchVerifier
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * [DecisionPipeline]'s gates over small in-test ports, and [ReEntryPolicy]'s rules.
 */
@RunWith(RobolectricTestRunner::class)
class DecisionPipelineTest {

    private val binding = GateBinding(TENANT, EVENT, "dev-1", null)
    private val ticket = JSONObject(mapOf("event_id" to EVENT, "tenant_id" to TENANT, "ticket_id" to "tk-1")).toString()

    @Test
    fun ticketPathPassesAndRefusesAtEachGate() {
        val qr = qr(ticket)
        val row = row(ticket)
        assertEquals(ScanDecision.Pass, decide(qr, ports(row)))
        // An unbound device skips the tenant gate.
        val foreign = ticket.replace(TENANT, "t-other")
        assertEquals(ScanDecision.Pass, decide(qr(foreign), ports(row(foreign)), binding.copy(tenantId = "")))

        for (raw in listOf("no-dot", "!!.", b64(byteArrayOf(-1, -2)) + ".", b64("[1]".toByteArray()) + ".")) {
            assertFail(DenyReason.QR_MALFORMED, decide(raw, ports(row)))
        }
        assertFail(DenyReason.TENANT_MISMATCH, decide(qr(foreign), ports(row(foreign))))
        assertFail(DenyReason.NOT_IN_CACHE, decide(qr, ports(null)))
        assertFail(DenyReason.SIGNATURE_MISMATCH, decide(qr(ticket, "other-key"), ports(row)))
        // A revocation counts from its instant on; it wins over the status gate.
        assertFail(DenyReason.REVOKED, decide(qr, ports(row.copy(status = "void"), revokedAt = NOW)))
        assertEquals(ScanDecision.Pass, decide(qr, ports(row, revokedAt = NOW + 1)))
        assertFail(DenyReason.STATUS_NOT_VALID, decide(qr, ports(row.copy(status = "VALID"))))
        // The window's bounds are inclusive.
        assertEquals(ScanDecision.Pass, decide(qr, ports(row.copy(validFromEpochMs = NOW, validToEpochMs = NOW))))
        assertFail(DenyReason.OUTSIDE_VALIDITY_WINDOW, decide(qr, ports(row.copy(validFromEpochMs = NOW + 1))))
        assertFail(DenyReason.OUTSIDE_VALIDITY_WINDOW, decide(qr, ports(row.copy(validToEpochMs = NOW - 1))))
        assertFail(DenyReason.RE_ENTRY_DENIED, decide(qr, ports(row, state = ScanState(1, null))))
        val exited = ports(row.copy(reEntryPolicy = ReEntryPolicy.ScanOutRequired), state = ScanState(1, "exit"))
        assertEquals(ScanDecision.Pass, decide(qr, exited))
    }

    @Test
    fun provisionalPathAdmitsALiveLeaseOnce() {
        val payload = JSONObject(
            mapOf("tenant_id" to TENANT, "event_id" to EVENT, "qr_serial" to "S-1", "idempotency_key" to "idem-1"),
        ).toString()
        val qr = b64(payload.toByteArray()) + "."
        val lease = ProvisionalRecord(TENANT, EVENT, "S-1", "idem-1", "dev-2", NOW - 10, NOW + 10, used = false)
        assertEquals(ScanDecision.Provisional("S-1"), decide(qr, ports(lease = lease)))

        val otherKey = b64(payload.replace("idem-1", "idem-2").toByteArray()) + "."
        assertFail(DenyReason.PROVISIONAL_NOT_FOUND, decide(otherKey, ports(lease = lease)))
        val otherTenant = b64(payload.replace(TENANT, "t-other").toByteArray()) + "."
        assertFail(DenyReason.TENANT_MISMATCH, decide(otherTenant, ports(lease = lease)))
        assertFail(DenyReason.PROVISIONAL_FOREIGN_FLEET, decide(qr, ports(lease = lease, sameFleet = false)))
        assertFail(DenyReason.PROVISIONAL_USED, decide(qr, ports(lease = lease.copy(used = true))))
        assertFail(DenyReason.PROVISIONAL_USED, decide(qr, ports(lease = lease, serialUsed = true)))
        assertFail(DenyReason.PROVISIONAL_EXPIRED, decide(qr, ports(lease = lease.copy(expiresAtEpochMs = NOW))))
    }

    @Test
    fun reEntryPolicyParsesStrictlyAndCountsPasses() {
        val parsed = mapOf(
            null to ReEntryPolicy.None,
            "NONE" to ReEntryPolicy.None,
            "Unlimited" to ReEntryPolicy.Unlimited,
            "unlimited " to ReEntryPolicy.None,
            "scan-out-required" to ReEntryPolicy.ScanOutRequired,
            "n: 3" to ReEntryPolicy.NTimes(3),
            "N:0" to ReEntryPolicy.None,
            "N:x" to ReEntryPolicy.None,
            "sometimes" to ReEntryPolicy.None,
        )
        parsed.forEach { (raw, policy) -> assertEquals(raw, policy, ReEntryPolicy.parse(raw)) }

        val cases = listOf(
            Triple(ReEntryPolicy.None, ScanState(0, null), true),
            Triple(ReEntryPolicy.None, ScanState(1, "exit"), false),
            Triple(ReEntryPolicy.NTimes(2), ScanState(1, null), true),
            Triple(ReEntryPolicy.NTimes(2), ScanState(2, null), false),
            Triple(ReEntryPolicy.Unlimited, ScanState(99, null), true),
            Triple(ReEntryPolicy.ScanOutRequired, ScanState(0, "entry"), true),
            Triple(ReEntryPolicy.ScanOutRequired, ScanState(1, "exit"), true),
            Triple(ReEntryPolicy.ScanOutRequired, ScanState(1, "entry"), false),
            Triple(ReEntryPolicy.ScanOutRequired, ScanState(1, "EXIT"), false),
        )
        cases.forEach { (policy, st, admits) ->
            assertEquals("$policy $st", admits, policy.admits(st.priorScanCount, st.lastScanType))
        }
    }

    private fun decide(raw: String, ports: GatePorts, b: GateBinding = binding) =
        DecisionPipeline.decide(raw, b, ports, NOW)

    private fun assertFail(reason: DenyReason, decision: ScanDecision) =
        assertEquals(ScanDecision.Fail(reason), decision)

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun hmac(payload: String, key: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
            doFinal(payload.toByteArray())
        }

    private fun qr(payload: String, key: String = KEY) = b64(payload.toByteArray()) + "." + b64(hmac(payload, key))

    /** The backend's row for [payload]: valid, no window, one entry. */
    private fun row(payload: String) = ValidityRow(
        ticketId = "tk-1",
        status = "valid",
        zoneIds = emptyList(),
        validFromEpochMs = null,
        validToEpochMs = null,
        hmacSignatureB64 = Base64.getEncoder().encodeToString(hmac(payload, KEY)),
        signaturePayloadHashB64 = Base64.getEncoder()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(payload.toByteArray())),
        reEntryPolicy = ReEntryPolicy.None,
    )

    private fun ports(
        row: ValidityRow? = null,
        revokedAt: Long? = null,
        state: ScanState = ScanState(0, null),
        lease: ProvisionalRecord? = null,
        serialUsed: Boolean = false,
        sameFleet: Boolean = true,
    ) = GatePorts(
        payload = object : TenantReader {
            override fun tenantId(payloadJson: String) = JSONObject(payloadJson).optString("tenant_id").ifBlank { null }
        },
        qr = { JSONObject(it).optString("qr_serial").ifBlank { null } },
        verifier = CacheMatchVerifier(),
        cacheLookup = { hash -> row?.takeIf { it.signaturePayloadHashB64 == hash } },
        revocation = { id -> revokedAt.takeIf { id == row?.ticketId } },
        scanState = { state },
        provisional = object : ProvisionalMembershipSource {
            override fun lookup(tenantId: String, eventId: String, qrSerial: String, idempotencyKey: String) =
                lease?.takeIf { it == lease.copy(tenantId = tenantId, eventId = eventId, qrSerial = qrSerial, idempotencyKey = idempotencyKey) }

            override fun isQrSerialUsed(qrSerial: String) = serialUsed
        },
        fleet = { sameFleet },
    )

    private companion object {
        const val TENANT = "t-1"
        const val EVENT = "ev-1"
        const val KEY = "test-hmac-key"
        const val NOW = 1_700_000_000_000L
    }
}
