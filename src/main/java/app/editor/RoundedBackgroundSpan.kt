/*
 * Draws a rounded rectangle behind each line of text as a line background span. For each line,
 * drawBackground rebuilds one shared Path from the TextView's layout bounds, widened by padding on
 * both sides, and fills it with an anti-aliased paint of the given color. If the TextView is no
 * longer reachable, the path stays reset and nothing visible is drawn.
 */
package app.editor

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.text.style.LineBackgroundSpan
import android.util.Log
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * Implementation of background that follows the text.
 */
class RoundedBackgroundSpan(
    color: Int,
    textView: TextView,
    private val padding: Float,
    private val radius: Float
) : LineBackgroundSpan {

    /**
     * Held weakly so the span does not keep the view alive, which means get() can return null once
     * the view has been collected.
     */
    private val textViewRef = WeakReference(textView)
    private val lineRect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
    }
    private val path = Path()

    private fun buildPath(line: Int) {
        path.reset()

        val textView = textViewRef.get()
        val layout: Layout? = textView?.layout
        if (layout != null) {
            lineRect.set(
                layout.getLineLeft(line) - padding,
                layout.getLineTop(line).toFloat(),
                layout.getLineRight(line) + padding,
                layout.getLineBottom(line).toFloat()
            )
            // Lines narrow enough to count as empty leave the path reset, so nothing is drawn for
            // them.
            if(isLineEmpty(lineRect)) return
            // Each corner is a quadratic curve whose control point is the corner of the rectangle.
            path.moveTo(lineRect.left + radius, lineRect.top)
            path.quadTo(lineRect.left, lineRect.top, lineRect.left, lineRect.top + radius)
            path.lineTo(lineRect.left, lineRect.bottom - radius)
            path.quadTo(
                lineRect.left,
                lineRect.bottom,
                lineRect.left + radius,
                lineRect.bottom
            )
            path.lineTo(lineRect.right - radius, lineRect.bottom)
            path.quadTo(
                lineRect.right,
                lineRect.bottom,
                lineRect.right,
                lineRect.bottom - radius
            )
            path.lineTo(lineRect.right, lineRect.top + radius)
            path.quadTo(lineRect.right, lineRect.top, lineRect.right - radius, lineRect.top)
            path.close()
        } else {
            Log.w(TAG, "Try to get access to view that was destroyed.")
        }
    }

    private fun isLineEmpty(lineRect: RectF): Boolean {
        // The padded width is text width plus 2 × padding, so a line counts as empty when its text
        // spans at most 1 pixel. For example, with padding 8 the limit is a padded width of 17.
        return lineRect.width() <= padding * 2 + 1
    }

    override fun drawBackground(
        canvas: Canvas, p: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int, lineNumber: Int
    ) {
        // Line geometry comes from the layout, not from the left, right, top and bottom parameters
        // passed in.
        buildPath(lineNumber)
        canvas.drawPath(path, paint)
    }

    companion object {
        private const val TAG = "RoundedBackgroundColor"
    }
}
