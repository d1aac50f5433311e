package com.caltatro.edge.gate.auth

/** The device's session token, held in memory only; safe to read and write from any thread. */
class DeviceSessionStore {
    @Volatile
    private var token: String? = null

    fun currentToken(): String? = token

    fun setToken(token: String) {
        this.token = token
    }

    fun clear() {
        token = null
    }
}
