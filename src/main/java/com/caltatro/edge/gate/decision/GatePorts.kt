package com.caltatro.edge.gate.decision

import com.caltatro.edge.crypto.CacheMatchVerifier

/**
 * The lookups [DecisionPipeline] consults, one per concern, so the pipeline stays free of
 * storage.
 */
class GatePorts(
    val payload: TenantReader,
    val qr: QrSerialReader,
    val verifier: CacheMatchVerifier,
    val cacheLookup: ValiditySource,
    val revocation: RevocationSource,
    val scanState: ScanStateSource,
    val provisional: ProvisionalMembershipSource,
    val fleet: DeviceFleetSource,
)
