package com.caltatro.edge.gate.auth

import com.caltatro.edge.apiclient.ApiResult
import com.caltatro.edge.apiclient.EdgeApi
import com.caltatro.edge.apiclient.SessionCodec
import com.caltatro.edge.mtls.BindingRejectionSource
import com.caltatro.edge.mtls.BindingTelemetry

/**
 * Device login: creates a session and parses the response token via
 * [SessionCodec.decode]. All failures map to a typed [DeviceLoginResult].
 */
class DeviceLoginService(
    private val api: EdgeApi,
    private val sessionStore: DeviceSessionStore,
    /** Resolves the tenant this device is bound to. A session from a different tenant
     *  is not persisted (no setToken call) and yields [DeviceLoginResult.WrongTenant]. */
    private val boundTenantId: suspend () -> String?,
    /** Best-effort record of a wrong-tenant rejection; failures are swallowed.
     *  Defaults to [BindingTelemetry.NONE]. */
    private val telemetry: BindingTelemetry = BindingTelemetry.NONE,
) {
    /**
     * Order is call, decode, tenant check, then store. An exception thrown by boundTenantId is not
     * caught here.
     */
    suspend fun login(credentials: DeviceCredentials): DeviceLoginResult =
        when (val res = api.createSession(DeviceSessionRequest.body(credentials))) {
            is ApiResult.Err -> when (res.code) {
                HTTP_UNAUTHORIZED -> {
                    // Only a 401 wipes the stored session; 403 and other codes leave it untouched.
                    sessionStore.clear()
                    DeviceLoginResult.InvalidCredentials
                }
                HTTP_FORBIDDEN -> DeviceLoginResult.DeviceForbidden
                else -> DeviceLoginResult.Error(res.code, res.message)
            }
            is ApiResult.Ok -> {
                val info = SessionCodec.decode(res.value)
                if (info == null) {
                    // -1 is not an HTTP status, so it separates a missing token from a
                    // server-reported code.
                    DeviceLoginResult.Error(-1, "login succeeded but the response carried no token")
                } else {
                    // An unbound device (blank bound tenant) does not block login; the
                    // wrong-tenant gate fires only when the bound tenant is set and the
                    // minted token claims a different tenant.
                    val bound = boundTenantId()
                    if (!bound.isNullOrBlank() && info.tenantId != bound) {
                        // A throwing telemetry sink still yields WrongTenant rather than an
                        // exception.
                        runCatching {
                            telemetry.wrongTenantRejected(
                                BindingRejectionSource.DEVICE_LOGIN,
                                bound,
                                info.tenantId,
                            )
                        }
                        // The session is not persisted on the wrong-tenant path.
                        DeviceLoginResult.WrongTenant
                    } else {
                        // The only place a token is stored.
                        sessionStore.setToken(info.token)
                        DeviceLoginResult.Success
                    }
                }
            }
        }

    /**
     * Any other code, such as 500, becomes Error with the server's message.
     */
    private companion object {
        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_FORBIDDEN = 403
    }
}
