package com.caltatro.edge.gate.decision

/**
 * The device's binding the scan engine decides against. A blank [tenantId] means unbound:
 * the tenant gate is then skipped.
 */
data class GateBinding(
    val tenantId: String,
    val boundEventId: String,
    val localDeviceId: String,
    val pilotLabel: String?,
)
