package com.caltatro.edge.localstore

import android.content.Context

import androidx.room.Room
import androidx.room.RoomDatabase

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import timber.log.Timber

/** Builds the on-disk [CaltaTroDatabase] (WAL) and folds its WAL back into the main file. */
object CaltaTroDatabaseFactory {

    private const val DB_NAME = "caltatro.db"
    private const val DEFAULT_CHECKPOINT_INTERVAL_MS = 5 * 60_000L

    fun build(context: Context): CaltaTroDatabase =
        Room.databaseBuilder(context.applicationContext, CaltaTroDatabase::class.java, DB_NAME)
            .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            .build()

    /** Copies the WAL into the database file and truncates it. */
    fun checkpoint(db: CaltaTroDatabase) {
        db.query("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
    }

    /** Checkpoints every [intervalMs] on [scope]; a failed checkpoint is logged and the loop goes on. */
    fun startPeriodicCheckpoint(
        db: CaltaTroDatabase,
        scope: CoroutineScope,
        intervalMs: Long = DEFAULT_CHECKPOINT_INTERVAL_MS,
    ): Job = scope.launch {
        while (isActive) {
            delay(intervalMs)
            try {
                checkpoint(db)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Timber.w(t, "periodic WAL checkpoint failed")
            }
        }
    }
}
