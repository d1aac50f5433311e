package com.caltatro.edge.syncengine

/** Holds the wired [SyncCoordinator] for [SyncScheduler]. */
object SyncCoordinatorProvider {

    @Volatile
    private var current: SyncCoordinator? = null

    fun setCoordinator(c: SyncCoordinator) {
        current = c
    }

    /** The coordinator set last, or null before the container is built. */
    fun coordinator(): SyncCoordinator? = current
}
