/*
 * Four possible scan outcomes: pass, fail carrying a DenyReason, provisional with a QR serial, or
 * override.
 */
package com.caltatro.edge.gate.decision

sealed interface ScanDecision {
    data object Pass : ScanDecision
    data class Fail(val reason: DenyReason) : ScanDecision
    data class Provisional(val qrSerial: String) : ScanDecision
    data object Override : ScanDecision
}
