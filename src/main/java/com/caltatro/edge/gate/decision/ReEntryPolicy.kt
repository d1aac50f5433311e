package com.caltatro.edge.gate.decision

/**
 * Re-entry policy as a sealed type. Allowed raw values: `"none"`, `"N:<int>"`,
 * `"unlimited"`, `"scan-out-required"`.
 *
 * Default-DENY on every ambiguity: null, unknown, malformed — all collapse to
 * [None] via the [parse] factory.
 */
sealed interface ReEntryPolicy {

    /**
     * Decides whether a payload may be allowed one more pass. `priorScanCount`
     * is the count of passes already recorded for this ticket;
     * `lastScanType` is the most recent `scan_type` (`"entry"` / `"exit"`) for
     * the [ScanOutRequired] policy.
     */
    fun admits(priorScanCount: Int, lastScanType: String? = null): Boolean

    /** Builds a policy from its raw string form. All unrecognised input → [None]. */
    companion object {
        /**
         * Whole-string matches ignore case but not surrounding spaces, so " none" or "unlimited "
         * reach the else branch.
         */
        fun parse(raw: String?): ReEntryPolicy = when {
            raw == null -> None
            raw.equals("none", ignoreCase = true) -> None
            raw.equals("unlimited", ignoreCase = true) -> Unlimited
            raw.equals("scan-out-required", ignoreCase = true) -> ScanOutRequired
            // Only the count is trimmed, so "n: 3" gives NTimes(3); "N:0", "N:-1" and "N:x" all
            // fall to None.
            raw.startsWith("N:", ignoreCase = true) ->
                raw.substring("N:".length).trim().toIntOrNull()
                    ?.takeIf { it > 0 }
                    ?.let { NTimes(it) }
                    ?: None
            else -> None // unknown / malformed → default-DENY
        }
    }

    /** Default: ONE entry total per ticket. */
    data object None : ReEntryPolicy {
        override fun admits(priorScanCount: Int, lastScanType: String?): Boolean =
            priorScanCount == 0
    }

    /** Re-entry unrestricted — admits on every pass. */
    data object Unlimited : ReEntryPolicy {
        override fun admits(priorScanCount: Int, lastScanType: String?): Boolean = true
    }

    /** Exactly N entries per ticket. Admit while priorScanCount < N. */
    data class NTimes(val limit: Int) : ReEntryPolicy {
        /**
         * NTimes(2) admits at counts 0 and 1 and denies from 2 on.
         */
        override fun admits(priorScanCount: Int, lastScanType: String?): Boolean =
            priorScanCount < limit
    }

    /**
     * After the first entry, a pass must follow a recorded `scan_type = "exit"`
     * for the same ticket.
     */
    data object ScanOutRequired : ReEntryPolicy {
        /**
         * The "exit" match is case-sensitive; lastScanType is ignored on the first pass.
         */
        override fun admits(priorScanCount: Int, lastScanType: String?): Boolean =
            priorScanCount == 0 || lastScanType == "exit"
    }
}
