package com.caltatro.edge.hardware

import com.caltatro.edge.unicode.BurmeseRasterizer
import com.caltatro.edge.unicode.EscPosAlign
import com.caltatro.edge.unicode.EscPosBuilder
import java.io.OutputStream

/**
 * [PrinterAdapter] over the ESC/POS byte builders ([EscPosBuilder],
 * [BurmeseRasterizer]). All Burmese paths rasterize — there is no
 * system-font OS rendering.
 *
 * The byte stream is written to an [OutputStream]. Prints exactly
 * [Receipt.copies] copies and reports faults on the first write failure.
 *
 * @property out raw-byte sink for ESC/POS streams.
 * @property rasterizer engine used to build Burmese raster images.
 */
class EscPosPrinterAdapter(
    private val out: OutputStream,
    private val rasterizer: BurmeseRasterizer = BurmeseRasterizer(),
) : PrinterAdapter {

    /** Structured-receipt convenience path; composes the EscPosBuilder flow. */
    fun printReceipt(receipt: StructuredReceipt): HardwareResult =
        printReceipt(Receipt(buildBytes(receipt), receipt.label, receipt.copies))

    override fun printReceipt(receipt: Receipt): HardwareResult =
        try {
            repeat(receipt.copies) {
                out.write(receipt.escPosBytes)
                out.flush()
            }
            HardwareResult.Ok
        } catch (e: Exception) {
            HardwareResult.Failed("print write failed: ${e.message ?: e.javaClass.simpleName}")
        }

    fun cutPaper(): HardwareResult =
        try {
            // GS V A 3: partial cut.
            out.write(byteArrayOf(EscPosBuilder.GS, 0x56, 0x41, 0x03))
            out.flush()
            HardwareResult.Ok
        } catch (e: Exception) {
            HardwareResult.Failed("cut write failed: ${e.message ?: e.javaClass.simpleName}")
        }

    override fun openCashDrawer(): HardwareResult =
        try {
            // ESC p m t1 t2: drawer kick pulse.
            out.write(byteArrayOf(EscPosBuilder.ESC, 0x70, 0x00, 0x19, 0x78))
            out.flush()
            HardwareResult.Ok
        } catch (e: Exception) {
            HardwareResult.Failed("cash-drawer write failed: ${e.message ?: e.javaClass.simpleName}")
        }

    override fun status(): PrinterStatus = PrinterStatus.ONLINE

    private fun buildBytes(r: StructuredReceipt): ByteArray =
        EscPosBuilder(rasterizer)
            .initialize()
            .align(EscPosAlign.CENTER)
            .line(r.eventName)
            .line(r.eventDate)
            .line(r.gateName)
            .align(EscPosAlign.LEFT)
            .apply { for (l in r.lines) line(l) }
            .feed(1)
            .line(r.qrSerial)
            .line("Powered by Examplesoft")
            .cut()
            .build()
}
