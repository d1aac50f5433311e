package com.caltatro.edge.hardware

import android.graphics.Bitmap
import android.graphics.Color
import com.caltatro.edge.unicode.CodepointPitfalls
import com.caltatro.edge.unicode.EscPosBuilder
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Receipt printing through [EscPosPrinterAdapter] and ESC/POS building with [EscPosBuilder];
 * native graphics so Burmese text is really drawn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterTest {

    @Test
    fun printsEachCopyWithHeaderTextBurmeseRasterAndCut() {
        val sink = ByteArrayOutputStream()
        val receipt = StructuredReceipt(
            eventName = "Gala",
            eventDate = "2025-03-01",
            gateName = "Gate A",
            lines = listOf("\u1019\u1004\u103a\u1039\u1002\u101c\u102c\u1015\u102b", "Seat 12"),
            qrSerial = "QR-7",
            label = "entry",
            copies = 2,
        )
        assertEquals(HardwareResult.Ok, EscPosPrinterAdapter(sink).printReceipt(receipt))

        val all = sink.toByteArray()
        val copy = all.copyOfRange(0, all.size / 2)
        assertArrayEquals(copy, all.copyOfRange(all.size / 2, all.size))
        // Bytes as chars one to one, to find commands and text.
        val text = String(copy, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("\u001b@\u001ba\u0001Gala\n2025-03-01\nGate A\n\u001ba\u0000\u001dv0\u0000"))
        val header = text.indexOf("\u001dv0\u0000") + 4
        val widthBytes = (copy[header].toInt() and 0xFF) or ((copy[header + 1].toInt() and 0xFF) shl 8)
        val height = (copy[header + 2].toInt() and 0xFF) or ((copy[header + 3].toInt() and 0xFF) shl 8)
        val dataEnd = header + 4 + widthBytes * height
        assertTrue(widthBytes > 0 && height > 0)
        assertTrue(copy.copyOfRange(header + 4, dataEnd).any { it != 0.toByte() })
        assertEquals("\nSeat 12\n\u001bd\u0001QR-7\nPowered by Examplesoft\n\u001dVA\u0003", text.substring(dataEnd))
    }

    @Test
    fun writeFaultsAreReportedAsFailed() {
        val broken = object : OutputStream() {
            override fun write(b: Int) = throw IOException("paper jam")
        }
        val adapter = EscPosPrinterAdapter(broken)
        assertEquals(
            HardwareResult.Failed("print write failed: paper jam"),
            adapter.printReceipt(Receipt(byteArrayOf(1), "entry", copies = 1)),
        )
        assertEquals(HardwareResult.Failed("cash-drawer write failed: paper jam"), adapter.openCashDrawer())
    }

    @Test
    fun builderPacksRasterRowsAndRefusesBadInput() {
        val bitmap = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            setPixel(0, 0, Color.BLACK)
            setPixel(8, 1, Color.BLACK)
        }
        // 9 dots pad to 2 bytes a row; dots are MSB first.
        assertArrayEquals(
            byteArrayOf(EscPosBuilder.GS, 0x76, 0x30, 0, 2, 0, 2, 0, 0x80.toByte(), 0, 0, 0x80.toByte()),
            EscPosBuilder(rasterizer = null).rasterImage(bitmap).build(),
        )
        assertArrayEquals("ok".toByteArray(), EscPosBuilder(rasterizer = null).text("ok").build())
        assertThrows(IllegalArgumentException::class.java) { EscPosBuilder(rasterizer = null).text("\u1000") }
        assertThrows(IllegalArgumentException::class.java) { EscPosBuilder().raster(0, 1, ByteArray(1)) }
        assertThrows(IllegalArgumentException::class.java) { EscPosBuilder().raster(9, 2, ByteArray(3)) }

        assertTrue(listOf("\u109f", "\uaa60", "\ua9ff").all(CodepointPitfalls::containsMyanmar))
        assertFalse(listOf("\u10a0", "\u0fff", "Seat 12").any(CodepointPitfalls::containsMyanmar))
    }
}
