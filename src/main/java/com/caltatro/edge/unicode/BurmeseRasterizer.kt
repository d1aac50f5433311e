package com.caltatro.edge.unicode

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.ceil

/**
 * Draws a line of text (Burmese included) with the system's default typeface into a bitmap,
 * black on white, for printing as a raster: the printer cannot shape Myanmar script itself.
 */
class BurmeseRasterizer {

    private companion object {
        /** Text size in pixels (printer dots). */
        const val TEXT_SIZE_PX = 24f
    }

    /** A bitmap as wide as the measured text (at least 1) and as tall as the font's extent. */
    fun rasterize(text: String): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = TEXT_SIZE_PX
            typeface = Typeface.DEFAULT
        }
        val metrics = paint.fontMetrics
        val width = ceil(paint.measureText(text)).toInt().coerceAtLeast(1)
        val height = ceil(metrics.bottom - metrics.top).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText(text, 0f, -metrics.top, paint)
        }
        return bitmap
    }
}
