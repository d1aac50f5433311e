package com.caltatro.edge.localstore.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** This device's binding as the backend last reported it: tenant, event and gate. */
@Entity(tableName = "device_state")
data class DeviceStateEntity(
    @PrimaryKey @ColumnInfo(name = "device_id") val deviceId: String,
    @ColumnInfo(name = "tenant_id") val tenantId: String?,
    @ColumnInfo(name = "bound_event_id") val boundEventId: String?,
    @ColumnInfo(name = "bound_gate_id") val boundGateId: String?,
)

/** The tenant this device is bound to; null when blank or unbound. */
fun DeviceStateEntity.getEffectiveTenantId(): String? = tenantId?.ifBlank { null }
