package com.caltatro.edge.apiclient

/**
 * Blocking calls to the edge API. Bodies are JSON text; an I/O failure is `Err(-1, ..)` and a
 * non-2xx answer is `Err(code, body or status message)`, never a throw.
 */
interface EdgeApi {
    /** POST /v1/device-sessions; answers `{"token": ...}`. */
    fun createSession(body: String): ApiResult<String>

    /** POST /v1/sync/push with `{"ops": [...]}`; answers `{"accepted": [op ids]}`. */
    fun pushOps(body: String): ApiResult<String>

    /** GET /v1/sync/pull; answers the device binding, validity rows and revocations. */
    fun pull(): ApiResult<String>
}
