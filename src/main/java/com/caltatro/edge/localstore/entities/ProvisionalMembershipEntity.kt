package com.caltatro.edge.localstore.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A provisional-admission lease, issued here or received by gossip. [used] is 0 or 1;
 * [deviceId] is the issuing device.
 */
@Entity(tableName = "provisional_membership")
data class ProvisionalMembershipEntity(
    @ColumnInfo(name = "tenant_id") val tenantId: String,
    @ColumnInfo(name = "event_id") val eventId: String,
    @PrimaryKey @ColumnInfo(name = "qr_serial") val qrSerial: String,
    @ColumnInfo(name = "idempotency_key") val idempotencyKey: String,
    @ColumnInfo(name = "device_id") val deviceId: String,
    @ColumnInfo(name = "issued_at_epoch_ms") val issuedAtEpochMs: Long,
    @ColumnInfo(name = "expires_at_epoch_ms") val expiresAtEpochMs: Long,
    @ColumnInfo(name = "used") val used: Int,
    @ColumnInfo(name = "used_at_epoch_ms") val usedAtEpochMs: Long?,
)
