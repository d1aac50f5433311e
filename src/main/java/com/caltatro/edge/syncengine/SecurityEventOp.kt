package com.caltatro.edge.syncengine

import com.caltatro.edge.localstore.entities.SyncQueueEntity

import org.json.JSONObject

/** Builds the outbox row of a security event (e.g. a wrong-tenant login refused). */
object SecurityEventOp {

    private const val OPERATION_TYPE = "SECURITY_EVENT"
    private const val STATUS_PENDING = "PENDING"

    /** A PENDING `SECURITY_EVENT` row whose op id is [clientOpId]. */
    fun build(
        source: String,
        boundTenantId: String,
        presentedTenantId: String?,
        clientOpId: String,
        recordedAtEpochMs: Long,
    ): SyncQueueEntity {
        val payload = JSONObject()
            .put("source", source)
            .put("bound_tenant_id", boundTenantId)
            .put("presented_tenant_id", presentedTenantId ?: JSONObject.NULL)
            .put("recorded_at", recordedAtEpochMs)
            .put("client_op_id", clientOpId)
        return SyncQueueEntity(
            opId = clientOpId,
            operationType = OPERATION_TYPE,
            payloadJson = payload.toString(),
            createdAt = recordedAtEpochMs,
            status = STATUS_PENDING,
            attemptCount = 0,
        )
    }
}
