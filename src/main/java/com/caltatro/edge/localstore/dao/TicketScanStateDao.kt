package com.caltatro.edge.localstore.dao

import androidx.room.Dao
import androidx.room.Query

import com.caltatro.edge.localstore.entities.TicketScanStateEntity

/** Per-ticket admitted-pass counts. */
@Dao
interface TicketScanStateDao {

    @Query("SELECT * FROM ticket_scan_state WHERE ticket_id = :ticketId")
    fun get(ticketId: String): TicketScanStateEntity?

    /** Counts one more admitted pass of [ticketId] and keeps [scanType] as the last type. */
    @Query(
        "INSERT INTO ticket_scan_state (ticket_id, scanned_count, last_scan_type, last_scanned_at) " +
            "VALUES (:ticketId, 1, :scanType, :scannedAt) " +
            "ON CONFLICT(ticket_id) DO UPDATE SET scanned_count = scanned_count + 1, " +
            "last_scan_type = excluded.last_scan_type, last_scanned_at = excluded.last_scanned_at",
    )
    fun recordScan(ticketId: String, scannedAt: Long, scanType: String)
}
