package com.caltatro.edge.gate.di

/**
 * Gate app configuration.
 * [securityEventUpload] gates whether a wrong-tenant binding rejection also
 * enqueues a security event for server upload — logcat is diagnostics, the
 * sync_queue row is audit.
 */
data class GateConfig(
    val baseUrl: String,
    val securityEventUpload: Boolean = true,
)
