package com.caltatro.edge.localstore.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Admitted passes of one ticket at this gate and the type of the last one. */
@Entity(tableName = "ticket_scan_state")
data class TicketScanStateEntity(
    @PrimaryKey @ColumnInfo(name = "ticket_id") val ticketId: String,
    @ColumnInfo(name = "scanned_count") val scannedCount: Int,
    @ColumnInfo(name = "last_scan_type") val lastScanType: String?,
    @ColumnInfo(name = "last_scanned_at") val lastScannedAt: Long,
)
