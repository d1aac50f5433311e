package com.caltatro.edge.apiclient

/** Outcome of one [EdgeApi] call: the answer body, or a status code (-1 for I/O) and message. */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>

    data class Err(val code: Int, val message: String) : ApiResult<Nothing>
}
