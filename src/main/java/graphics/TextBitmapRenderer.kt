/*
 * Rasterises text lines into one bitmap as wide as the widest line plus padding, giving each line
 * an equal band of font height plus twice the padding.
 */
package graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.view.Gravity
import android.view.View

object TextBitmapRenderer {
    /**
     * Draws [lines] one under another, placed by the horizontal part of [gravity]; with
     * [fillBackground] each non-empty line stands on a rounded box of [backgroundPaint].
     */
    fun render(
        lines: List<String>,
        textPaint: TextPaint,
        backgroundPaint: Paint,
        fillBackground: Boolean,
        gravity: Int,
        padding: Float,
        cornerRadius: Float
    ): Bitmap {
        val metrics = textPaint.fontMetrics
        // Ascent is negative, so the subtraction adds it: the band holds the full
        // ascent-to-descent height plus padding above and below.
        val lineHeight = metrics.descent - metrics.ascent + 2 * padding
        val widths = lines.map { textPaint.measureText(it) }
        val contentWidth = widths.maxOrNull() ?: 0f
        // Sizes are truncated to whole pixels and raised to at least 1, so an empty list still
        // gives a 1×1 bitmap.
        val bitmap = Bitmap.createBitmap(
            (contentWidth + 2 * padding).toInt().coerceAtLeast(1),
            (lines.size * lineHeight).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Start and end resolve as left-to-right, so START places lines like LEFT.
        val horizontal = Gravity.getAbsoluteGravity(gravity, View.LAYOUT_DIRECTION_LTR) and
                Gravity.HORIZONTAL_GRAVITY_MASK
        lines.forEachIndexed { i, line ->
            val free = contentWidth - widths[i]
            val left = padding + when (horizontal) {
                Gravity.RIGHT -> free
                Gravity.CENTER_HORIZONTAL -> free / 2
                else -> 0f
            }
            val top = i * lineHeight
            if (fillBackground && line.isNotEmpty()) {
                canvas.drawRoundRect(
                    left - padding, top, left + widths[i] + padding, top + lineHeight,
                    cornerRadius, cornerRadius, backgroundPaint
                )
            }
            // The baseline sits padding plus the ascent depth below the band's top.
            canvas.drawText(line, left, top + padding - metrics.ascent, textPaint)
        }
        return bitmap
    }
}
