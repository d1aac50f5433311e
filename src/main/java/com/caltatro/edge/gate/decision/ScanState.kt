package com.caltatro.edge.gate.decision

/**
 * Per-ticket scan state used by the re-entry gate.
 * `priorScanCount` is the count of passes already recorded;
 * `lastScanType` is the most recent scan_type, if any.
 */
data class ScanState(val priorScanCount: Int, val lastScanType: String?)
