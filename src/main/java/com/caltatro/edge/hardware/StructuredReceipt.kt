package com.caltatro.edge.hardware

/**
 * A receipt by its parts: a centred header (event, date, gate), then [lines], then the
 * QR serial. Lines with Myanmar text are printed as raster images.
 */
data class StructuredReceipt(
    val eventName: String,
    val eventDate: String,
    val gateName: String,
    val lines: List<String>,
    val qrSerial: String,
    val label: String,
    val copies: Int,
)
