package com.caltatro.edge.localstore.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A revoked ticket and the instant (epoch ms) the revocation takes effect. */
@Entity(tableName = "revocation")
data class RevocationEntity(
    @PrimaryKey @ColumnInfo(name = "ticket_id") val ticketId: String,
    @ColumnInfo(name = "revoked_at") val revokedAt: Long,
)
