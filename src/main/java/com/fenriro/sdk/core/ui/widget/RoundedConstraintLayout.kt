package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import ui.R.styleable as StyleableResIds

class RoundedConstraintLayout @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0,
) : ConstraintLayout(context, attr, defStyle) {

    private val clipPath = Path()

    var cornerRadius: Int = 0
        set(value) {
            field = value
            // Rebuilt here too, as a layout that keeps its size calls no onSizeChanged.
            updateClipPath()
            requestLayout()
            invalidate()
        }

    init {
        context.obtainStyledAttributes(attr, StyleableResIds.RoundedConstraintLayout).apply {
            // Without the attribute the radius is 0 and the corners stay square.
            cornerRadius = getDimensionPixelSize(StyleableResIds.RoundedConstraintLayout_corner_radius, 0)
            recycle()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.clipPath(clipPath)
        super.dispatchDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateClipPath()
    }

    /**
     * Rebuilt on every size change and radius; for example, 200x100 with radius 16 gives a rounded
     * rectangle from (0,0) to (200,100).
     */
    private fun updateClipPath() {
        clipPath.reset()
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.addRoundRect(rect, cornerRadius.toFloat(), cornerRadius.toFloat(), Path.Direction.CW)
    }
}
