package com.caltatro.edge.syncengine

import android.content.Context

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * Runs the [SyncCoordinatorProvider]'s current coordinator's drain now and then every
 * [DEFAULT_INTERVAL_SECONDS] on one daemon thread. A later [schedulePeriodic] replaces the
 * earlier schedule; a failing run is logged and the schedule goes on.
 */
object SyncScheduler {

    private const val DEFAULT_INTERVAL_SECONDS = 30L

    private val executor = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "sync-scheduler").apply { isDaemon = true }
    }
    private var scheduled: ScheduledFuture<*>? = null

    /** [context] is not needed by this in-process schedule. */
    @Suppress("UNUSED_PARAMETER")
    @Synchronized
    fun schedulePeriodic(context: Context) {
        scheduled?.cancel(false)
        scheduled = executor.scheduleWithFixedDelay(::runOnce, 0, DEFAULT_INTERVAL_SECONDS, TimeUnit.SECONDS)
    }

    private fun runOnce() {
        try {
            SyncCoordinatorProvider.coordinator()?.drain()
        } catch (t: Throwable) {
            Timber.e(t, "scheduled sync drain failed")
        }
    }
}
