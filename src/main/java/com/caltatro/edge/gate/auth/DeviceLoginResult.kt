package com.caltatro.edge.gate.auth

/** Outcome of [DeviceLoginService.login]. */
sealed interface DeviceLoginResult {
    /**
     * Returned only after the token has been stored.
     */
    data object Success : DeviceLoginResult

    /** Login succeeded but the minted token's tenant is not this device's bound tenant. */
    data object WrongTenant : DeviceLoginResult

    /**
     * Returned on HTTP 401, after the stored session is cleared.
     */
    data object InvalidCredentials : DeviceLoginResult

    data object DeviceForbidden : DeviceLoginResult

    /** Any other failure, with its status code and message. */
    data class Error(val code: Int, val message: String) : DeviceLoginResult
}
