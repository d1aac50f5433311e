package com.caltatro.edge.hardware

/**
 * A receipt printer with a cash drawer on its kick port.
 */
interface PrinterAdapter {
    /** Prints [Receipt.copies] copies of the ready ESC/POS bytes. */
    fun printReceipt(receipt: Receipt): HardwareResult

    fun openCashDrawer(): HardwareResult

    fun status(): PrinterStatus
}
