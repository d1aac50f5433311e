package com.caltatro.edge.localstore.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.caltatro.edge.localstore.entities.ValidityCacheEntity

/** The pulled validity rows, looked up by the scanned payload's hash. */
@Dao
interface ValidityCacheDao {

    @Query("SELECT * FROM validity_cache WHERE signature_payload_hash_b64 = :hash LIMIT 1")
    fun findByPayloadHash(hash: String): ValidityCacheEntity?

    @Upsert
    fun upsertAll(rows: List<ValidityCacheEntity>)
}
