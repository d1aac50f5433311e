package com.caltatro.edge.unicode

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * Builder for ESC/POS command streams to thermal printers. The output is a
 * single [ByteArray] handed to the print service.
 *
 * Burmese text is rasterized via [BurmeseRasterizer] before submission.
 */
class EscPosBuilder(
    private val rasterizer: BurmeseRasterizer? = BurmeseRasterizer(),
) {

    companion object {
        /** Reference for ESC control commands. `\x1B` is ESC. */
        const val ESC: Byte = 0x1B

        /** Reference for GS control commands. `\x1D` is GS. */
        const val GS: Byte = 0x1D

        /** `\n` line-feed. */
        const val LF: Byte = 0x0A

        /** ITU-R BT.601 luminance weights (×1000) for raster binarization. */
        private const val LUM_R = 299
        private const val LUM_G = 587
        private const val LUM_B = 114
        private const val LUM_DEN = 1000

        /** Luminance below this (0 = black, 255 = white) binarizes to a
         *  black dot. */
        private const val BLACK_THRESHOLD = 128
    }

    private val out = ByteArrayOutputStream()

    /** Initialize the printer (`ESC @`). Call once per job. */
    fun initialize() = apply { out.write(byteArrayOf(ESC, '@'.code.toByte())) }

    /** Set alignment `ESC a n` (0=left, 1=center, 2=right). */
    fun align(a: EscPosAlign) = apply { out.write(byteArrayOf(ESC, 0x61, a.n)) }

    /** Emphasis (bold) toggle `ESC E n`. */
    fun emphasis(on: Boolean) = apply { out.write(byteArrayOf(ESC, 0x45, if (on) 1 else 0)) }

    /**
     * Print a string. If the string contains Myanmar code points it is
     * rasterized via [BurmeseRasterizer] and emitted as ESC/POS [rasterImage]
     * commands; otherwise it is emitted as plain ASCII text.
     *
     * The Burmese path requires a [BurmeseRasterizer]; passing Myanmar text
     * without one is a programmer error and throws.
     */
    fun text(s: String): EscPosBuilder {
        if (!CodepointPitfalls.containsMyanmar(s)) {
            out.write(s.toByteArray(Charsets.US_ASCII))
            return this
        }
        val raster = rasterizer
            ?: throw IllegalArgumentException(
                "EscPosBuilder.text() received Myanmar text but no " +
                    "BurmeseRasterizer is configured; pass one to the " +
                    "EscPosBuilder constructor",
            )
        rasterImage(raster.rasterize(s))
        return this
    }

    /** Print a string followed by a newline. */
    fun line(s: String): EscPosBuilder = text(s).newline()

    /** Print a newline (`LF`). */
    fun newline() = apply { out.write(LF.toInt()) }

    /** Advance `n` lines (`ESC d n`). */
    fun feed(lines: Int = 1) = apply {
        out.write(byteArrayOf(ESC, 0x64, lines.coerceIn(0, 255).toByte()))
    }

    /**
     * Print a 1-bit raster image (`GS v 0` mode 0). Row width is rounded to
     * byte boundary (8 pixels per byte, MSB first per ESC/POS convention);
     * a set bit prints a dot.
     */
    fun raster(widthDots: Int, heightDots: Int, bitmap: ByteArray): EscPosBuilder {
        require(widthDots > 0 && heightDots > 0) { "raster dimensions must be positive" }
        val widthBytes = (widthDots + 7) / 8
        // The GS v 0 header is 16-bit little-endian for each dimension;
        // larger images would wrap (65 536 dots -> 0) and corrupt the stream.
        require(widthBytes <= 0xFFFF && heightDots <= 0xFFFF) {
            "raster too large for GS v 0: widthBytes=$widthBytes " +
                "heightDots=$heightDots (max 65535 each)"
        }
        val expected = widthBytes * heightDots
        require(bitmap.size >= expected) {
            "bitmap is ${bitmap.size}B, need ${expected}B for ${widthDots}x${heightDots}"
        }
        // GS v 0 header: 1D 76 30 m xL xH yL yH  (m=0 normal density).
        out.write(byteArrayOf(
            GS, 0x76, 0x30, 0x00,
            (widthBytes and 0xFF).toByte(),
            ((widthBytes shr 8) and 0xFF).toByte(),
            (heightDots and 0xFF).toByte(),
            ((heightDots shr 8) and 0xFF).toByte(),
        ))
        out.write(bitmap, 0, expected)
        return this
    }

    /**
     * Print an Android [Bitmap] — the common bridge between
     * [BurmeseRasterizer.rasterize] and the ESC/POS GS v 0 protocol. The
     * bitmap is binarized (anything below 0.5 perceptual luminance prints
     * as a black dot) and emitted as a 1-bit raster.
     */
    fun rasterImage(bitmap: Bitmap): EscPosBuilder {
        val w = bitmap.width
        val h = bitmap.height
        require(w > 0 && h > 0) { "bitmap dimensions must be positive" }
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val widthBytes = (w + 7) / 8
        val out1bit = ByteArray(widthBytes * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val argb = pixels[y * w + x]
                val r = (argb shr 16) and 0xFF
                val g = (argb shr 8) and 0xFF
                val b = (argb and 0xFF)
                // BT.601 luminance, then threshold, MSB-first.
                val lum = (LUM_R * r + LUM_G * g + LUM_B * b) / LUM_DEN
                if (lum < BLACK_THRESHOLD) {
                    val byteIdx = y * widthBytes + (x / 8)
                    val bit = 1 shl (7 - (x % 8))
                    out1bit[byteIdx] = (out1bit[byteIdx].toInt() or bit).toByte()
                }
            }
        }
        return raster(w, h, out1bit)
    }

    /**
     * Print a QR code (`GS ( k`). Defaults: model 2, module-size 6,
     * EC level M. Sufficient for ticket tokens.
     */
    fun qrCode(payload: String): EscPosBuilder {
        val data = payload.toByteArray(Charsets.UTF_8)
        // 1) model     : 1D 28 6B 04 00 31 41 n1 n2  (model 2)
        out.write(byteArrayOf(GS, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 50, 0x00))
        // 2) size      : module size 1..16
        out.write(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 6))
        // 3) EC level  : 1D 28 6B 03 00 31 45 31  (EC level M)
        out.write(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 49))
        // 4) store     : 1D 28 6B LL HH 31 50 30 data
        val storeLen = data.size + 3
        out.write(byteArrayOf(GS, 0x28, 0x6B, (storeLen and 0xFF).toByte(),
            ((storeLen shr 8) and 0xFF).toByte(), 0x31, 0x50, 0x30))
        out.write(data)
        // 5) print     : 1D 28 6B 03 00 31 51 30
        out.write(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30))
        return this
    }

    /** Cut paper (`GS V A` partial-cut). */
    fun cut(): EscPosBuilder = apply { out.write(byteArrayOf(GS, 0x56, 0x41, 0x03)) }

    /** Emit the final byte array. */
    fun build(): ByteArray = out.toByteArray()
}
