/*
 * Reads and writes the device's binding row. get returns whichever row the query yields first, or
 * null before the first upsert.
 */
package com.caltatro.edge.localstore.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.caltatro.edge.localstore.entities.DeviceStateEntity

/** The single `device_state` row: this device's binding. */
@Dao
interface DeviceStateDao {

    @Query("SELECT * FROM device_state LIMIT 1")
    fun get(): DeviceStateEntity?

    @Upsert
    fun upsert(e: DeviceStateEntity)
}
