package com.caltatro.edge.gate.ui

import com.caltatro.edge.gate.decision.DenyReason
import com.caltatro.edge.gate.decision.ScanDecision

/**
 * Everything the gate UI renders, in one immutable snapshot.
 */
data class GateUiState(
    val loggedIn: Boolean = false,
    val authBusy: Boolean = false,
    val authError: String? = null,
    val lastDecision: ScanDecision? = null,
    val totalScans: Int = 0,
    val admitted: Int = 0,
    val failsByReason: Map<DenyReason, Int> = emptyMap(),
) {
    /** % of scans that admitted someone; 0 when nothing was scanned yet. */
    val passPercent: Int get() = if (totalScans == 0) 0 else admitted * 100 / totalScans
}
