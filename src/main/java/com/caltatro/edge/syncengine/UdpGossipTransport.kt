/*
 * Carries lease gossip as single UDP datagrams of JSON. send serialises a payload once and writes
 * it to each configured peer. receive polls the socket, decoding datagrams until one parses or
 * none is left. The snake_case keys in toJson and parse must stay identical, or peers drop each
 * other's datagrams as malformed.
 */
package com.caltatro.edge.syncengine

import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * [GossipTransport] over UDP: one non-blocking datagram socket bound to [port] on the
 * wildcard address (0 = any free port); each payload goes out as one JSON datagram to
 * every peer. Malformed datagrams are skipped.
 */
class UdpGossipTransport(
    port: Int,
    private val peers: List<InetSocketAddress>,
) : GossipTransport, Closeable {

    /**
     * Non-blocking mode makes channel.receive return null instead of waiting, which is how receive
     * reports an empty inbox.
     */
    private val channel: DatagramChannel = DatagramChannel.open().apply {
        configureBlocking(false)
        bind(InetSocketAddress(port))
    }
    /**
     * One buffer is reused by every receive call; it is cleared before each read and flipped
     * before decoding.
     */
    private val buffer = ByteBuffer.allocate(MAX_DATAGRAM_BYTES)

    /** The port actually bound. */
    val localPort: Int = (channel.localAddress as InetSocketAddress).port

    override fun send(payload: GossipPayload) {
        val bytes = payload.toJson().toByteArray(Charsets.UTF_8)
        // Each peer gets a fresh wrapped buffer, because send consumes the buffer's remaining
        // bytes and a reused buffer would be empty for the second peer.
        for (peer in peers) channel.send(ByteBuffer.wrap(bytes), peer)
    }

    override fun receive(): GossipPayload? {
        while (true) {
            buffer.clear()
            channel.receive(buffer) ?: return null
            buffer.flip()
            val text = Charsets.UTF_8.decode(buffer).toString()
            // A JSONException covers both non-JSON text and a missing or mistyped field in parse.
            // The datagram is dropped and the loop reads the next one.
            try {
                return parse(JSONObject(text))
            } catch (e: JSONException) {
                Timber.w(e, "malformed gossip datagram skipped")
            }
        }
    }

    override fun close() = channel.close()

    private fun GossipPayload.toJson(): String = JSONObject()
        .put("tenant_id", tenantId)
        .put("event_id", eventId)
        .put("qr_serial", qrSerial)
        .put("idempotency_key", idempotencyKey)
        .put("device_id", deviceId)
        .put("issued_at", issuedAtEpochMs)
        .put("expires_at", expiresAtEpochMs)
        .put("used", used)
        .toString()

    private fun parse(json: JSONObject): GossipPayload = GossipPayload(
        tenantId = json.getString("tenant_id"),
        eventId = json.getString("event_id"),
        qrSerial = json.getString("qr_serial"),
        idempotencyKey = json.getString("idempotency_key"),
        deviceId = json.getString("device_id"),
        issuedAtEpochMs = json.getLong("issued_at"),
        expiresAtEpochMs = json.getLong("expires_at"),
        used = json.getBoolean("used"),
    )

    private companion object {
        const val MAX_DATAGRAM_BYTES = 65_507
    }
}
