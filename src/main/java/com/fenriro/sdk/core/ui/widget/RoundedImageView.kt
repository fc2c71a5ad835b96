/*
 * Clips an image view's drawing to a rounded rectangle inset by its padding, with the radius taken
 * from XML or set in code. The clip path is rebuilt in onDraw after a measure pass or a radius
 * change resets pathDirty.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import ui.R.styleable as StyleableResIds

class RoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var clipPath: Path = Path()
    /**
     * True means clipPath already matches the current size, padding and radius, and false makes
     * the next onDraw rebuild it.
     */
    private var pathDirty = false

    var radius = 0f
        set(value) {
            field = value
            pathDirty = false
            invalidate()
        }

    init {
        context.obtainStyledAttributes(attrs, StyleableResIds.RoundedImageView).also {
            radius = it.getDimension(StyleableResIds.RoundedImageView_radius, 0f)
            it.recycle()
        }
    }

    private fun updatePath() {
        clipPath.reset()
        // Follows the padding; for example, a 100x100 view with padding 8 on each side clips to
        // (8,8)-(92,92).
        val rect = RectF(
            paddingStart.toFloat(),
            paddingTop.toFloat(),
            (width - paddingEnd).toFloat(),
            (height - paddingBottom).toFloat()
        )
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        if (!pathDirty) {
            updatePath()
            pathDirty = true
        }

        canvas.clipPath(clipPath)
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // A new measure can change the size, so the path is marked to be rebuilt.
        pathDirty = false
    }
}
