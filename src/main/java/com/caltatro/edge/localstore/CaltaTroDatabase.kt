/*
 * Declares the Room database with six tables and one DAO accessor for each. Room generates the
 * implementation that CaltaTroDatabaseFactory builds. The schema is version 1 and is not exported,
 * so changing an entity needs a version bump and a migration.
 */
package com.caltatro.edge.localstore

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.caltatro.edge.localstore.dao.DeviceStateDao
import com.caltatro.edge.localstore.dao.ProvisionalMembershipDao
import com.caltatro.edge.localstore.dao.RevocationDao
import com.caltatro.edge.localstore.dao.SyncQueueDao
import com.caltatro.edge.localstore.dao.TicketScanStateDao
import com.caltatro.edge.localstore.dao.ValidityCacheDao
import com.caltatro.edge.localstore.entities.DeviceStateEntity
import com.caltatro.edge.localstore.entities.ProvisionalMembershipEntity
import com.caltatro.edge.localstore.entities.RevocationEntity
import com.caltatro.edge.localstore.entities.SyncQueueEntity
import com.caltatro.edge.localstore.entities.TicketScanStateEntity
import com.caltatro.edge.localstore.entities.ValidityCacheEntity

/** The gate's local Room store: binding, outbox, validity replica, scan state, revocations, leases. */
@Database(
    entities = [
        DeviceStateEntity::class,
        SyncQueueEntity::class,
        ValidityCacheEntity::class,
        TicketScanStateEntity::class,
        RevocationEntity::class,
        ProvisionalMembershipEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * The converter applies database-wide, so every List<String> column in any entity is stored as
 * JSON array text.
 */
@TypeConverters(StringListConverter::class)
abstract class CaltaTroDatabase : RoomDatabase() {
    abstract fun deviceStateDao(): DeviceStateDao
    abstract fun syncQueueDao(): SyncQueueDao
    abstract fun validityCacheDao(): ValidityCacheDao
    abstract fun ticketScanStateDao(): TicketScanStateDao
    abstract fun revocationDao(): RevocationDao
    abstract fun provisionalMembershipDao(): ProvisionalMembershipDao
}
