/*
 * Adapts the sync engine's transport to the edge API. Push turns queued outbox rows into one JSON
 * body, sends it and reads back the accepted op ids, while pull hands the raw answer through. Both
 * turn any error into null.
 */
package com.caltatro.edge.apiclient

import com.caltatro.edge.localstore.entities.SyncQueueEntity
import com.caltatro.edge.syncengine.SyncTransport

import org.json.JSONArray
import org.json.JSONObject

/** [SyncTransport] over [EdgeApi]: any failed call (or unreadable push answer) gives null. */
class EdgeApiSyncTransport(private val api: EdgeApi) : SyncTransport {

    override fun push(ops: List<SyncQueueEntity>): List<String>? {
        val rows = JSONArray()
        ops.forEach {
            // Each row's payloadJson is parsed and nested as an object, not as a string, so a
            // payload that is not a JSON object throws here before any call is made.
            rows.put(
                JSONObject()
                    .put("op_id", it.opId)
                    .put("operation_type", it.operationType)
                    .put("payload", JSONObject(it.payloadJson)),
            )
        }
        val res = api.pushOps(JSONObject().put("ops", rows).toString())
        if (res !is ApiResult.Ok) return null
        // A 2xx body with no `accepted` array, or with an entry that is not a string, also yields
        // null, not an empty list.
        return runCatching {
            val accepted = JSONObject(res.value).getJSONArray("accepted")
            List(accepted.length()) { accepted.getString(it) }
        }.getOrNull()
    }

    override fun pull(): String? = (api.pull() as? ApiResult.Ok)?.value
}
