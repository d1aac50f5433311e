package com.caltatro.edge.gate

import android.app.Application

import com.caltatro.edge.gate.di.GateConfig
import com.caltatro.edge.gate.di.GateContainer
import com.caltatro.edge.syncengine.SyncScheduler

import timber.log.Timber

/** [Application] subclass: holds the composition root and schedules periodic sync. */
class GateApplication : Application() {

    /**
     * Set once in onCreate; reading it before then throws UninitializedPropertyAccessException,
     * and the private setter blocks reassignment from outside.
     */
    lateinit var container: GateContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Plant Timber and build the GateContainer at application start.
        Timber.plant(Timber.DebugTree())
        val config = GateConfig(
            baseUrl = BuildConfig.BACKEND_BASE_URL,
            securityEventUpload = BuildConfig.SECURITY_EVENT_UPLOAD,
            isDebug = BuildConfig.DEBUG,
        )
        container = GateContainer.create(this, config = config)

        // Schedule periodic sync with the default interval
        SyncScheduler.schedulePeriodic(this)
    }
}
