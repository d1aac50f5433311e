/*
 * Stores pulled revocations in bulk and fetches one by ticket id. A null id makes `ticket_id =
 * NULL` false in SQL, so the lookup finds nothing.
 */
package com.caltatro.edge.localstore.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.caltatro.edge.localstore.entities.RevocationEntity

/** Pulled ticket revocations. */
@Dao
interface RevocationDao {

    @Query("SELECT * FROM revocation WHERE ticket_id = :ticketId")
    fun findByTicketId(ticketId: String?): RevocationEntity?

    @Upsert
    fun upsertAll(rows: List<RevocationEntity>)
}
