package com.caltatro.edge.gate.scan

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Reads a QR code from one camera preview frame in NV21, whose first width x height bytes
 * are the luminance plane. Returns the code's text, or null when the frame holds none.
 */
object QrFrameDecoder {

    fun decode(nv21: ByteArray, width: Int, height: Int): String? {
        val source = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (_: ReaderException) {
            null
        }
    }
}
