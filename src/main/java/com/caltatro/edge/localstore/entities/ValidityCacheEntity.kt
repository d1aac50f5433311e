package com.caltatro.edge.localstore.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A ticket's validity row pulled from the backend. [validFrom] and [validTo] are
 * ISO-8601 text; [signaturePayloadHashB64] is the key scans are matched by.
 */
@Entity(tableName = "validity_cache")
data class ValidityCacheEntity(
    @PrimaryKey @ColumnInfo(name = "ticket_id") val ticketId: String,
    @ColumnInfo(name = "status") val status: String,
    @ColumnInfo(name = "zone_ids") val zoneIds: List<String>,
    @ColumnInfo(name = "valid_from") val validFrom: String?,
    @ColumnInfo(name = "valid_to") val validTo: String?,
    @ColumnInfo(name = "hmac_signature_b64") val hmacSignatureB64: String,
    @ColumnInfo(name = "signature_payload_hash_b64") val signaturePayloadHashB64: String,
    @ColumnInfo(name = "re_entry_policy") val reEntryPolicy: String?,
)
