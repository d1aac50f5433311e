/*
 * Builds the gate's whole object graph once in create and returns the parts callers need. One Room
 * database backs everything: the scan ports and the scan processor read the same DAOs, the login
 * telemetry and the coordinator both write to the sync queue, and the gossip replicator writes
 * provisional memberships. A single IO scope with a SupervisorJob hosts two background jobs, the
 * checkpoint loop and the gossip loop. Neither job is tied to the returned container, so both run
 * until the process ends.
 */
package com.caltatro.edge.gate.di

import android.content.Context

import com.caltatro.edge.apiclient.EdgeApiSyncTransport
import com.caltatro.edge.apiclient.OkHttpEdgeApi
import com.caltatro.edge.apiclient.UuidV7
import com.caltatro.edge.gate.auth.DeviceLoginService
import com.caltatro.edge.gate.auth.DeviceSessionStore
import com.caltatro.edge.gate.decision.adapter.RoomGatePorts
import com.caltatro.edge.gate.provisional.DaoProvisionalMembershipSink
import com.caltatro.edge.gate.provisional.ProvisionalMembershipReplicator
import com.caltatro.edge.gate.scan.GateScanProcessor
import com.caltatro.edge.localstore.CaltaTroDatabase
import com.caltatro.edge.localstore.CaltaTroDatabaseFactory
import com.caltatro.edge.localstore.entities.getEffectiveTenantId
import com.caltatro.edge.syncengine.SecurityEventOp
import com.caltatro.edge.syncengine.SyncCoordinator
import com.caltatro.edge.syncengine.SyncCoordinatorProvider
import com.caltatro.edge.syncengine.UdpGossipTransport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Production dependency graph, hand-wired.
 *
 * Shape:
 *  - [database] — the local Room database.
 *  - [sessionStore] — the device token the API client attaches to requests.
 *  - [loginService] — device login against the edge API.
 *  - [processor] — the shared scan processor, built once here.
 *  - [coordinator] — the sync coordinator that drains the outbox.
 *  - a [ProvisionalMembershipReplicator] whose gossip loop runs on the IO scope.
 *
 * [SyncCoordinatorProvider] is given the wired coordinator instance.
 */
class GateContainer private constructor(
    val database: CaltaTroDatabase,
    val sessionStore: DeviceSessionStore,
    val loginService: DeviceLoginService,
    val processor: GateScanProcessor,
    val coordinator: SyncCoordinator,
) {
    companion object {
        fun create(context: Context, config: GateConfig): GateContainer {
            val db = CaltaTroDatabaseFactory.build(context)
            val sessionStore = DeviceSessionStore()

            // The token is passed as a lambda, so the client sees whatever the session store holds
            // when it calls it, not the value at construction.
            val edgeApi = OkHttpEdgeApi.create(config.baseUrl) { sessionStore.currentToken() }
            // The bound tenant is read from device state on each call, so a binding written after
            // startup is picked up.
            val loginService = DeviceLoginService(
                api = edgeApi,
                sessionStore = sessionStore,
                boundTenantId = { db.deviceStateDao().get()?.getEffectiveTenantId() },
                telemetry = { source, boundTenantId, presentedTenantId ->
                    // Always logged; optionally also queued as a durable security event.
                    // Only tenant ids are recorded, never token material.
                    Timber.tag(BINDING_TAG).w(
                        "wrong_tenant_rejected source=%s tenant_id=%s presented_tenant_id=%s",
                        source, boundTenantId, presentedTenantId ?: "<none>",
                    )
                    if (config.securityEventUpload) {
                        // A failed queue insert is swallowed, so the audit write cannot break the
                        // rejection path; the log line above has already recorded the event.
                        runCatching {
                            db.syncQueueDao().insert(
                                SecurityEventOp.build(
                                    source = source.name,
                                    boundTenantId = boundTenantId,
                                    presentedTenantId = presentedTenantId,
                                    clientOpId = UuidV7.generate(),
                                    recordedAtEpochMs = System.currentTimeMillis(),
                                ),
                            )
                        }
                    }
                },
            )

            val transport = EdgeApiSyncTransport(edgeApi)

            val ports = RoomGatePorts.create(
                validityDao = db.validityCacheDao(),
                scanStateDao = db.ticketScanStateDao(),
                revocationDao = db.revocationDao(),
                provisionalMembershipDao = db.provisionalMembershipDao(),
            )

            // Gets the same DAO instances as the ports. The transaction lambda lets the processor
            // group its writes in one Room transaction.
            val processor = GateScanProcessor(
                ports = ports,
                validityDao = db.validityCacheDao(),
                scanStateDao = db.ticketScanStateDao(),
                syncQueueDao = db.syncQueueDao(),
                deviceStateDao = db.deviceStateDao(),
                provisionalMembershipDao = db.provisionalMembershipDao(),
                transaction = { db.runInTransaction { it() } },
            )

            // Every successful outbox drain triggers a database checkpoint through the factory.
            val coordinator = SyncCoordinator(
                transport = transport,
                validityCacheDao = db.validityCacheDao(),
                syncQueueDao = db.syncQueueDao(),
                deviceStateDao = db.deviceStateDao(),
                revocationDao = db.revocationDao(),
                onDrainSuccess = { CaltaTroDatabaseFactory.checkpoint(db) },
            )
            // Register the wired coordinator with the provider.
            SyncCoordinatorProvider.setCoordinator(coordinator)

            // Periodic checkpoint loop, on a SupervisorJob scope with the IO dispatcher.
            val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            CaltaTroDatabaseFactory.startPeriodicCheckpoint(
                db, ioScope,
            )

            // Lease gossip: inbound rows land in provisional_membership, own rows are swept.
            val gossip = UdpGossipTransport(config.gossipPort, config.gossipPeers)
            // Runs on the shared IO scope, so a crash here is contained by the SupervisorJob and
            // does not cancel the checkpoint loop.
            ioScope.launch {
                val selfDeviceId = { db.deviceStateDao().get()?.deviceId }
                // The replicator's own id is read once, when the coroutine starts. The sink
                // receives the lambda itself instead.
                val replicator = ProvisionalMembershipReplicator(
                    transport = gossip,
                    sink = DaoProvisionalMembershipSink(db.provisionalMembershipDao(), selfDeviceId),
                    selfDeviceId = selfDeviceId().orEmpty(),
                    isLeader = { true },
                )
                while (isActive) {
                    // Both steps share one runCatching, so if draining throws, the sweep is
                    // skipped for that round. The delay sits outside it, so a failing round still
                    // waits before retrying.
                    runCatching {
                        replicator.drainIncoming()
                        replicator.periodicSweep()
                    }.onFailure { Timber.w(it, "provisional gossip round failed") }
                    delay(GOSSIP_POLL_MS)
                }
            }

            return GateContainer(db, sessionStore, loginService, processor, coordinator)
        }

        private const val BINDING_TAG = "binding"
        /**
         * Pause between gossip rounds; each round takes this 1000 ms plus its own running time.
         */
        private const val GOSSIP_POLL_MS = 1_000L
    }
}
