/*
 * An image view that clips its content to a rounded rectangle and draws a StateListDrawable border
 * over it. The border is shown by switching that drawable to the activated state. The clip path
 * and border bounds follow the view size through onSizeChanged, and cornerRadius and the border
 * drawable come from XML attributes or setters.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import app.ui.R
import app.ui2.getDrawableCompat

class BorderedImageView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attr, defStyle) {

    var drawBorder = false
        set(value) {
            field = value
            // The border drawable should show its border only in the activated state, since an
            // empty state set selects its default item.
            borderDrawable.state = if (value) {
                intArrayOf(android.R.attr.state_activated)
            } else {
                intArrayOf()
            }
            invalidate()
        }

    var cornerRadius: Float = 0f
        set(value) {
            field = value
            updateBorderPath()
            invalidate()
        }

    private val borderPath = Path()
    private var borderDrawable = StateListDrawable()

    init {
        context.obtainStyledAttributes(attr, R.styleable.BorderedImageView).apply {
            cornerRadius = getDimension(R.styleable.BorderedImageView_cornerRadius, 0f)
            // A zero resource id means the attribute is absent, so the empty default drawable
            // stays.
            getResourceId(R.styleable.BorderedImageView_borderDrawable, 0).takeIf { it != 0 }?.let(::setBorderDrawable)
            recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Clipping before super.onDraw rounds the image corners, and the border drawn afterwards
        // stays inside the same clip.
        canvas.clipPath(borderPath)
        super.onDraw(canvas)
        borderDrawable.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The path is rebuilt here and in the cornerRadius setter, from the current cornerRadius.
        updateBorderPath()
        borderDrawable.setBounds(0, 0, w, h)
    }

    /**
     * Uses the current width and height, so a call made before layout, as in init, builds a 0×0
     * path until onSizeChanged rebuilds it.
     */
    private fun updateBorderPath() {
        borderPath.reset()
        borderPath.addRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            cornerRadius,
            cornerRadius,
            Path.Direction.CW
        )
    }

    fun setBorderDrawable(@DrawableRes drawableResId: Int) {
        val drawable = drawableResId.takeIf { it != 0 }?.let { context.getDrawableCompat(it) }
        // A zero id or any drawable that is not a StateListDrawable is replaced by an empty one,
        // so no border is drawn.
        borderDrawable = if(drawable is StateListDrawable) {
            drawable
        } else {
            StateListDrawable()
        }
        borderDrawable.setBounds(0, 0, width, height)
        // Reapplies the current state to the new drawable and redraws.
        drawBorder = drawBorder
        requestLayout()
    }
}
