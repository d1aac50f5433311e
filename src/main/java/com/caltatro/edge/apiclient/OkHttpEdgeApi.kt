/*
 * Builds EdgeApi instances that send blocking OkHttp requests to one base URL. Both POSTs and the
 * GET pull go through the private call, which adds the bearer header, reads the whole body and
 * maps status codes and I/O errors into ApiResult. The client is one singleton that every instance
 * returned by create shares.
 */
package com.caltatro.edge.apiclient

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [EdgeApi] over one shared [OkHttpClient]. Every request carries `Authorization: Bearer`
 * when [create]'s token provider gives a token.
 */
object OkHttpEdgeApi {
    private const val SESSIONS_PATH = "/v1/device-sessions"
    private const val PUSH_PATH = "/v1/sync/push"
    private const val PULL_PATH = "/v1/sync/pull"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    private val client = OkHttpClient()

    fun create(baseUrl: String, token: () -> String?): EdgeApi = object : EdgeApi {
        // Trailing slashes are dropped because every path constant starts with '/', so a base
        // ending in '/' still gives one slash before `v1`.
        private val base = baseUrl.trimEnd('/')

        override fun createSession(body: String): ApiResult<String> = post(SESSIONS_PATH, body)

        override fun pushOps(body: String): ApiResult<String> = post(PUSH_PATH, body)

        override fun pull(): ApiResult<String> = call(Request.Builder().url(base + PULL_PATH).get())

        private fun post(path: String, body: String): ApiResult<String> =
            call(Request.Builder().url(base + path).post(body.toRequestBody(JSON)))

        private fun call(request: Request.Builder): ApiResult<String> = try {
            // The token provider is asked on every request, so a token set or cleared after create
            // takes effect on the next call.
            token()?.let { request.header("Authorization", "Bearer $it") }
            client.newCall(request.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    ApiResult.Ok(text)
                } else {
                    // A failure whose body is empty or whitespace falls back to the HTTP reason
                    // phrase.
                    ApiResult.Err(response.code, text.ifBlank { response.message })
                }
            }
        } catch (e: IOException) {
            // Only IOException becomes Err(-1); any other exception from building or running the
            // request propagates.
            ApiResult.Err(-1, e.message ?: e.javaClass.simpleName)
        }
    }
}
