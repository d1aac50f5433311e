package com.caltatro.edge.gate.decision.adapter

import com.caltatro.edge.crypto.CacheMatchVerifier
import com.caltatro.edge.gate.decision.DeviceFleetSource
import com.caltatro.edge.gate.decision.GatePorts
import com.caltatro.edge.gate.decision.ProvisionalMembershipSource
import com.caltatro.edge.gate.decision.ProvisionalRecord
import com.caltatro.edge.gate.decision.QrSerialReader
import com.caltatro.edge.gate.decision.ReEntryPolicy
import com.caltatro.edge.gate.decision.ScanState
import com.caltatro.edge.gate.decision.TenantReader
import com.caltatro.edge.gate.decision.ValidityRow
import com.caltatro.edge.localstore.dao.ProvisionalMembershipDao
import com.caltatro.edge.localstore.dao.RevocationDao
import com.caltatro.edge.localstore.dao.TicketScanStateDao
import com.caltatro.edge.localstore.dao.ValidityCacheDao
import com.caltatro.edge.localstore.entities.ProvisionalMembershipEntity
import com.caltatro.edge.localstore.entities.ValidityCacheEntity

import java.time.OffsetDateTime

import org.json.JSONObject

/**
 * Production [GatePorts] wired from the Room store and the scanned payload JSON.
 * The cache hit/miss port reads the validity replica by payload hash.
 *
 * The provisional-issuance duplicate detector ([ProvisionalMembershipSource]) is backed
 * by the provisional-membership DAO; the same-fleet source always admits.
 */
object RoomGatePorts {

    fun create(
        validityDao: ValidityCacheDao,
        scanStateDao: TicketScanStateDao,
        revocationDao: RevocationDao,
        provisionalMembershipDao: ProvisionalMembershipDao,
    ): GatePorts =
        GatePorts(
            payload = JsonTenantReader,
            qr = JsonQrSerialReader,
            verifier = CacheMatchVerifier(),
            // Cache lookup by payload hash through the DAO.
            cacheLookup = { hash -> validityDao.findByPayloadHash(hash)?.toRow() },
            revocation = { ticketId -> revocationDao.findByTicketId(ticketId)?.revokedAt },
            scanState = { ticketId ->
                val st = scanStateDao.get(ticketId)
                if (st == null) ScanState(0, null) else ScanState(st.scannedCount, st.lastScanType)
            },
            provisional = DaoProvisionalMembershipSource(provisionalMembershipDao),
            fleet = AdmitSameFleet,
        )

    private fun ValidityCacheEntity.toRow(): ValidityRow =
        ValidityRow(
            ticketId = ticketId,
            status = status,
            zoneIds = zoneIds,
            validFromEpochMs = parseIsoToEpochMs(validFrom),
            validToEpochMs = parseIsoToEpochMs(validTo),
            hmacSignatureB64 = hmacSignatureB64,
            signaturePayloadHashB64 = signaturePayloadHashB64,
            reEntryPolicy = ReEntryPolicy.parse(reEntryPolicy),
        )

    /**
     * ValidityCacheEntity stores ISO-8601 OffsetDateTime strings; the gate ports
     * speak epoch-millis. A blank value or a parse failure returns null.
     */
    private fun parseIsoToEpochMs(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return try {
            OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        } catch (_: Throwable) {
            null
        }
    }

    /** payload tenant_id reader; blank or unparsable payloads yield null. */
    private object JsonTenantReader : TenantReader {
        override fun tenantId(payloadJson: String): String? =
            try { JSONObject(payloadJson).optString("tenant_id").ifBlank { null } } catch (_: Throwable) { null }
    }

    private object JsonQrSerialReader : QrSerialReader {
        override fun qrSerial(payloadJson: String): String? =
            try { JSONObject(payloadJson).optString("qr_serial").ifBlank { null } } catch (_: Throwable) { null }
    }

    /**
     * [ProvisionalMembershipSource] backed directly by [ProvisionalMembershipDao].
     */
    private class DaoProvisionalMembershipSource(
        private val dao: ProvisionalMembershipDao,
    ) : ProvisionalMembershipSource {
        override fun lookup(
            tenantId: String,
            eventId: String,
            qrSerial: String,
            idempotencyKey: String,
        ): ProvisionalRecord? = dao.lookup(tenantId, eventId, qrSerial, idempotencyKey)?.toRecord()

        override fun isQrSerialUsed(qrSerial: String): Boolean =
            dao.isQrSerialUsed(qrSerial)
    }

    internal fun ProvisionalMembershipEntity.toRecord(): ProvisionalRecord =
        ProvisionalRecord(
            tenantId = tenantId,
            eventId = eventId,
            qrSerial = qrSerial,
            idempotencyKey = idempotencyKey,
            issuedByEdgeDeviceId = deviceId,
            issuedAtEpochMs = issuedAtEpochMs,
            expiresAtEpochMs = expiresAtEpochMs,
            used = used != 0,
        )

    /**
     * Same-fleet policy: ADMIT.
     *
     * The issuing device id is self-asserted data carried inside the payload, and this
     * edge cannot verify it on its own. Duplicate records are still refused locally by
     * [ProvisionalMembershipSource.lookup]. [isSameFleet] always returns **true**.
     */
    private object AdmitSameFleet : DeviceFleetSource {
        override fun isSameFleet(issuingDeviceId: String): Boolean = true
    }
}
