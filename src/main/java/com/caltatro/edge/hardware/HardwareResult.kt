package com.caltatro.edge.hardware

/**
 * Outcome of a hardware command: [Ok], or [Failed] with what went wrong.
 */
sealed interface HardwareResult {
    data object Ok : HardwareResult
    data class Failed(val message: String) : HardwareResult
}
