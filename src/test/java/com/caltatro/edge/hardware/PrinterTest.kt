/*
 * Checks the exact ESC/POS bytes EscPosPrinterAdapter writes for a two-copy receipt, reading the
 * output as one char per byte so string offsets equal byte offsets. The first test parses the
 * raster command's width and height bytes to find where the drawn Burmese line ends and the plain
 * text resumes. The second feeds a stream that fails on every write and expects the failure text
 * in HardwareResult.Failed. The third checks EscPosBuilder's row packing on a 9x2 bitmap and its
 * refusal of bad arguments.
 */
package com.caltatro.edge.hardware

import android.graphics.Bitmap
import android.graphics.Color
import com.caltatro.edge.unicode.EscPosBuilder
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** [EscPosPrinterAdapter] and [EscPosBuilder]; native graphics so Burmese text is really drawn. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterTest {

    @Test
    fun printsEachCopyWithHeaderTextBurmeseRasterAndCut() {
        val sink = ByteArrayOutputStream()
        // The Burmese line must be drawn as a raster image, while "Seat 12" stays plain text.
        val receipt = StructuredReceipt("Gala", "May 1", "G1", listOf("\u1019\u1004\u103a", "Seat 12"), "QR-7", "", 2)
        assertEquals(HardwareResult.Ok, EscPosPrinterAdapter(sink).printReceipt(receipt))
        val all = String(sink.toByteArray(), Charsets.ISO_8859_1) // a char per byte
        val copy = all.substring(0, all.length / 2)
        // Two copies must produce two byte-identical halves.
        assertEquals(copy + copy, all)
        // ESC @ resets the printer, ESC a 1 centres the header, ESC a 0 returns to left alignment,
        // then GS v 0 with mode 0 starts a raster image.
        val head = "\u001b@\u001ba\u0001Gala\nMay 1\nG1\n\u001ba\u0000\u001dv0\u0000"
        assertTrue(copy.startsWith(head))
        // The four bytes after the header are width and height, each low byte first.
        val (xL, xH, yL, yH) = copy.substring(head.length).map { it.code }
        // Image length is width bytes times rows; for example xL=2, xH=0, yL=2, yH=0 gives 4 data
        // bytes.
        val end = head.length + 4 + (xL + 256 * xH) * (yL + 256 * yH)
        // At least one nonzero byte shows that some dot of the Burmese text was drawn.
        assertTrue(copy.substring(head.length + 4, end).any { it != '\u0000' })
        // After the image come the text line, an ESC d 1 feed, the code line, the footer and the
        // GS V cut command.
        assertEquals("\nSeat 12\n\u001bd\u0001QR-7\nPowered by Examplesoft\n\u001dVA\u0003", copy.substring(end))
    }

    @Test
    fun writeFaultsAreReportedAsFailed() {
        val adapter = EscPosPrinterAdapter(
            object : OutputStream() {
                // Every write throws, so the adapter's message is its prefix followed by the
                // exception's message.
                override fun write(b: Int) = throw IOException("x")
            },
        )
        assertEquals(HardwareResult.Failed("print write failed: x"), adapter.printReceipt(Receipt(ByteArray(1), "", 1)))
        assertEquals(HardwareResult.Failed("cash-drawer write failed: x"), adapter.openCashDrawer())
    }

    @Test
    fun builderPacksRasterRowsAndRefusesBadInput() {
        // Black dots sit at the first column of row 0 and the ninth column of row 1, giving 0x80
        // 0x00 and 0x00 0x80 once packed.
        val bitmap = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            setPixel(0, 0, Color.BLACK)
            setPixel(8, 1, Color.BLACK)
        }
        // 9 dots pad to 2 bytes a row, MSB first.
        assertArrayEquals(
            byteArrayOf(EscPosBuilder.GS, 0x76, 0x30, 0, 2, 0, 2, 0, -128, 0, 0, -128),
            EscPosBuilder(null).rasterImage(bitmap).build(),
        )
        // With a null constructor argument, Myanmar text is refused as plain text.
        assertThrows(IllegalArgumentException::class.java) { EscPosBuilder(null).text("\u1000") }
        assertThrows(IllegalArgumentException::class.java) { EscPosBuilder().raster(0, 1, ByteArray(1)) }
        // The data length does not match the stated width and height, so it is refused.
        assertThrows(IllegalArgumentException::class.java) { EscPosBuilder().raster(9, 2, ByteArray(3)) }
    }
}
