package com.caltatro.edge.hardware

/**
 * Whether the printer can take a job.
 */
enum class PrinterStatus {
    ONLINE,
    OFFLINE,
}
