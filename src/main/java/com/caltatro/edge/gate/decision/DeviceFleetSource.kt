package com.caltatro.edge.gate.decision

/**
 * Whether a lease's issuing device belongs to this gate's fleet.
 */
fun interface DeviceFleetSource {
    fun isSameFleet(issuingDeviceId: String): Boolean
}
