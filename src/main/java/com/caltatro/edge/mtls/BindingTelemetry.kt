package com.caltatro.edge.mtls

/** Records a session refused because its tenant is not the device's bound one. */
fun interface BindingTelemetry {
    fun wrongTenantRejected(
        source: BindingRejectionSource,
        boundTenantId: String,
        presentedTenantId: String?,
    )

    companion object {
        /** Records nothing. */
        val NONE = BindingTelemetry { _, _, _ -> }
    }
}
