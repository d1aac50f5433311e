package com.caltatro.edge.gate.di

import java.net.InetSocketAddress

/**
 * Gate app configuration.
 * [securityEventUpload] gates whether a wrong-tenant binding rejection also
 * enqueues a security event for server upload — logcat is diagnostics, the
 * sync_queue row is audit.
 * [gossipPort] and [gossipPeers] carry the lease gossip: by default any free port and no
 * peers, so nothing leaves the device.
 */
data class GateConfig(
    val baseUrl: String,
    val securityEventUpload: Boolean = true,
    val isDebug: Boolean = false,
    val gossipPort: Int = 0,
    val gossipPeers: List<InetSocketAddress> = emptyList(),
)
