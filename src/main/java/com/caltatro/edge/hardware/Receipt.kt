package com.caltatro.edge.hardware

/**
 * A ready-built ESC/POS receipt, printed [copies] times.
 */
class Receipt(
    val escPosBytes: ByteArray,
    val label: String,
    val copies: Int,
)
