package com.caltatro.edge.gate.auth

/** Login inputs for device login. */
data class DeviceCredentials(
    val tenantSlug: String,
    val email: String,
    val password: String,
    val gateDeviceId: String,
)
