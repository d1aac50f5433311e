/*
 * Writes provisional leases into the local lease table and reads back the ones this device issued.
 * upsert maps a ProvisionalRecord onto the entity and relies on the DAO's merge, so a row already
 * used is not reset. ownRows asks for the device id on each call and converts entities back
 * through RoomGatePorts' toRecord.
 */
package com.caltatro.edge.gate.provisional

import com.caltatro.edge.gate.decision.ProvisionalRecord
import com.caltatro.edge.gate.decision.adapter.RoomGatePorts
import com.caltatro.edge.localstore.dao.ProvisionalMembershipDao
import com.caltatro.edge.localstore.entities.ProvisionalMembershipEntity

/**
 * [ProvisionalMembershipSink] over the `provisional_membership` table. Own rows are those
 * issued by [selfDeviceId]; none while this device has no id yet.
 */
class DaoProvisionalMembershipSink(
    private val dao: ProvisionalMembershipDao,
    private val selfDeviceId: () -> String?,
) : ProvisionalMembershipSink {

    /**
     * usedAtEpochMs is written as null here. The DAO's COALESCE keeps any use time already stored
     * for the serial.
     */
    override fun upsert(record: ProvisionalRecord) = dao.upsert(
        ProvisionalMembershipEntity(
            tenantId = record.tenantId,
            eventId = record.eventId,
            qrSerial = record.qrSerial,
            idempotencyKey = record.idempotencyKey,
            deviceId = record.issuedByEdgeDeviceId,
            issuedAtEpochMs = record.issuedAtEpochMs,
            expiresAtEpochMs = record.expiresAtEpochMs,
            used = if (record.used) 1 else 0,
            usedAtEpochMs = null,
        ),
    )

    override fun ownRows(): List<ProvisionalRecord> {
        // With no device id yet, no stored row can count as this device's own.
        val self = selfDeviceId() ?: return emptyList()
        return with(RoomGatePorts) { dao.ownRows(self).map { it.toRecord() } }
    }
}
