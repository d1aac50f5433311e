package com.caltatro.edge.syncengine

import com.caltatro.edge.localstore.dao.DeviceStateDao
import com.caltatro.edge.localstore.dao.RevocationDao
import com.caltatro.edge.localstore.dao.SyncQueueDao
import com.caltatro.edge.localstore.dao.ValidityCacheDao
import com.caltatro.edge.localstore.entities.DeviceStateEntity
import com.caltatro.edge.localstore.entities.RevocationEntity
import com.caltatro.edge.localstore.entities.ValidityCacheEntity

import org.json.JSONArray
import org.json.JSONObject

/**
 * One sync round: push the PENDING outbox, then pull the device binding, validity rows and
 * revocations into Room. Exceptions (e.g. an unreadable pull body) reach the caller.
 */
class SyncCoordinator(
    private val transport: SyncTransport,
    private val validityCacheDao: ValidityCacheDao,
    private val syncQueueDao: SyncQueueDao,
    private val deviceStateDao: DeviceStateDao,
    private val revocationDao: RevocationDao,
    private val onDrainSuccess: () -> Unit,
) {

    /** Runs push then pull; true when both succeeded, after [onDrainSuccess] ran. */
    fun drain(): Boolean {
        if (!push()) return false
        val body = transport.pull() ?: return false
        store(JSONObject(body))
        onDrainSuccess()
        return true
    }

    /**
     * Pushes one batch; accepted rows leave the outbox, the rest count an attempt.
     * A failed request counts an attempt on every row and returns false.
     */
    private fun push(): Boolean {
        val batch = syncQueueDao.pending(PUSH_BATCH_SIZE)
        if (batch.isEmpty()) return true
        val ids = batch.map { it.opId }
        val accepted = transport.push(batch)?.toSet()
        if (accepted == null) {
            syncQueueDao.incrementAttempts(ids)
            return false
        }
        val (taken, left) = ids.partition { it in accepted }
        if (taken.isNotEmpty()) syncQueueDao.delete(taken)
        if (left.isNotEmpty()) syncQueueDao.incrementAttempts(left)
        return true
    }

    private fun store(json: JSONObject) {
        json.optJSONObject("device")?.let {
            deviceStateDao.upsert(
                DeviceStateEntity(
                    deviceId = it.getString("device_id"),
                    tenantId = it.stringOrNull("tenant_id"),
                    boundEventId = it.stringOrNull("event_id"),
                    boundGateId = it.stringOrNull("gate_id"),
                ),
            )
        }
        validityCacheDao.upsertAll(
            json.objects("validity").map {
                ValidityCacheEntity(
                    ticketId = it.getString("ticket_id"),
                    status = it.getString("status"),
                    zoneIds = it.optJSONArray("zone_ids").strings(),
                    validFrom = it.stringOrNull("valid_from"),
                    validTo = it.stringOrNull("valid_to"),
                    hmacSignatureB64 = it.getString("hmac_signature_b64"),
                    signaturePayloadHashB64 = it.getString("signature_payload_hash_b64"),
                    reEntryPolicy = it.stringOrNull("re_entry_policy"),
                )
            },
        )
        revocationDao.upsertAll(
            json.objects("revocations").map {
                RevocationEntity(ticketId = it.getString("ticket_id"), revokedAt = it.getLong("revoked_at"))
            },
        )
    }

    /** A missing or JSON-null field is null (org.json's optString would give "null"). */
    private fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

    private fun JSONObject.objects(name: String): List<JSONObject> {
        val array = optJSONArray(name) ?: return emptyList()
        return List(array.length()) { array.getJSONObject(it) }
    }

    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else List(length()) { getString(it) }

    private companion object {
        /** Most outbox rows pushed in one drain. */
        const val PUSH_BATCH_SIZE = 500
    }
}
