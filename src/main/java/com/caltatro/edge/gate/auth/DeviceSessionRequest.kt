/*
 * Serializes device credentials into the JSON body that createSession posts, using snake_case keys
 * for tenant slug, e-mail, password and gate device id.
 */
package com.caltatro.edge.gate.auth

import org.json.JSONObject

/** JSON body of the device-session request. */
object DeviceSessionRequest {
    fun body(credentials: DeviceCredentials): String =
        JSONObject()
            .put("tenant_slug", credentials.tenantSlug)
            .put("email", credentials.email)
            .put("password", credentials.password)
            .put("gate_device_id", credentials.gateDeviceId)
            .toString()
}
