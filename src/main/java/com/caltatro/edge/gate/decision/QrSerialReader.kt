package com.caltatro.edge.gate.decision

/**
 * Reads a provisional payload's `qr_serial` from the payload JSON text; null when the
 * payload is a ticket (no serial).
 */
fun interface QrSerialReader {
    fun qrSerial(payloadJson: String): String?
}
