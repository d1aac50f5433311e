package com.caltatro.edge.localstore.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.caltatro.edge.localstore.entities.SyncQueueEntity

/** The outbox: rows are queued, pushed oldest first, and deleted once the backend took them. */
@Dao
interface SyncQueueDao {

    @Insert
    fun insert(e: SyncQueueEntity)

    /** Up to [limit] PENDING rows, oldest first. */
    @Query("SELECT * FROM sync_queue WHERE status = 'PENDING' ORDER BY created_at ASC LIMIT :limit")
    fun pending(limit: Int): List<SyncQueueEntity>

    @Query("DELETE FROM sync_queue WHERE op_id IN (:opIds)")
    fun delete(opIds: List<String>)

    @Query("UPDATE sync_queue SET attempt_count = attempt_count + 1 WHERE op_id IN (:opIds)")
    fun incrementAttempts(opIds: List<String>)
}
