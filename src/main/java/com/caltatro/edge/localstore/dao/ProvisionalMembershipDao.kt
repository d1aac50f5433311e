/*
 * Room DAO for provisional leases: a lookup by the full key, a used check by serial, a mark-used
 * update and an upsert. upsert is a concrete wrapper over a hand-written INSERT ... ON CONFLICT,
 * so the merge rules live in SQL. Conflicts are detected on qr_serial, so each serial holds one
 * row whatever its other keys.
 */
package com.caltatro.edge.localstore.dao

import androidx.room.Dao
import androidx.room.Query

import com.caltatro.edge.localstore.entities.ProvisionalMembershipEntity

/** Provisional-admission leases, keyed by `qr_serial`. */
@Dao
abstract class ProvisionalMembershipDao {

    /** The lease matching all four keys, or null. */
    @Query(
        "SELECT * FROM provisional_membership WHERE tenant_id = :tenantId AND event_id = :eventId " +
            "AND qr_serial = :qrSerial AND idempotency_key = :idempotencyKey",
    )
    abstract fun lookup(
        tenantId: String,
        eventId: String,
        qrSerial: String,
        idempotencyKey: String,
    ): ProvisionalMembershipEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM provisional_membership WHERE qr_serial = :qrSerial AND used != 0)")
    abstract fun isQrSerialUsed(qrSerial: String): Boolean

    /**
     * Marks the row by serial alone, whatever its tenant or event, and overwrites any earlier use
     * time.
     */
    @Query("UPDATE provisional_membership SET used = 1, used_at_epoch_ms = :usedAtEpochMs WHERE qr_serial = :qrSerial")
    abstract fun markUsed(qrSerial: String, usedAtEpochMs: Long)

    /** Rows issued by [deviceId]. */
    @Query("SELECT * FROM provisional_membership WHERE device_id = :deviceId")
    abstract fun ownRows(deviceId: String): List<ProvisionalMembershipEntity>

    /** Inserts or overwrites [e]; a used lease stays used whatever the incoming row says. */
    fun upsert(e: ProvisionalMembershipEntity) = upsertRow(
        e.tenantId, e.eventId, e.qrSerial, e.idempotencyKey, e.deviceId,
        e.issuedAtEpochMs, e.expiresAtEpochMs, e.used, e.usedAtEpochMs,
    )

    /**
     * On conflict the other columns take the incoming values. used becomes the larger of the two,
     * and used_at keeps the stored time if there is one. A stored row with used 1 at 700, merged
     * with used 0 and a null time, stays used 1 at 700.
     */
    @Query(
        "INSERT INTO provisional_membership (tenant_id, event_id, qr_serial, idempotency_key, device_id, " +
            "issued_at_epoch_ms, expires_at_epoch_ms, used, used_at_epoch_ms) " +
            "VALUES (:tenantId, :eventId, :qrSerial, :idempotencyKey, :deviceId, " +
            ":issuedAtEpochMs, :expiresAtEpochMs, :used, :usedAtEpochMs) " +
            "ON CONFLICT(qr_serial) DO UPDATE SET tenant_id = excluded.tenant_id, " +
            "event_id = excluded.event_id, idempotency_key = excluded.idempotency_key, " +
            "device_id = excluded.device_id, issued_at_epoch_ms = excluded.issued_at_epoch_ms, " +
            "expires_at_epoch_ms = excluded.expires_at_epoch_ms, used = MAX(used, excluded.used), " +
            "used_at_epoch_ms = COALESCE(used_at_epoch_ms, excluded.used_at_epoch_ms)",
    )
    /**
     * Protected, so callers write through upsert. used is an Int, 0 or 1, like the entity column.
     */
    protected abstract fun upsertRow(
        tenantId: String,
        eventId: String,
        qrSerial: String,
        idempotencyKey: String,
        deviceId: String,
        issuedAtEpochMs: Long,
        expiresAtEpochMs: Long,
        used: Int,
        usedAtEpochMs: Long?,
    )
}
