/*
 * Generates time-ordered random UUID strings. Sixteen secure-random bytes get the current
 * milliseconds written over their first six, then the version and variant bits.
 */
package com.caltatro.edge.apiclient

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID

/** RFC 9562 version-7 UUIDs: 48-bit Unix-ms timestamp, version 7, variant 10, random rest. */
object UuidV7 {
    private val random = SecureRandom()

    fun generate(): String {
        val bytes = ByteArray(16).also(random::nextBytes)
        val ms = System.currentTimeMillis()
        // Big-endian: byte 0 takes bits 47..40 of the time and byte 5 the lowest eight.
        for (i in 0 until 6) bytes[i] = (ms ushr (40 - 8 * i)).toByte()
        bytes[6] = (bytes[6].toInt() and 0x0f or 0x70).toByte()
        bytes[8] = (bytes[8].toInt() and 0x3f or 0x80).toByte()
        val buffer = ByteBuffer.wrap(bytes)
        return UUID(buffer.long, buffer.long).toString()
    }
}
