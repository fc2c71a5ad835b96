/*
 * Draws a color swatch: an oval GradientDrawable inset from the view edges, with the state-list
 * drawable bg_checkable_color drawn over it at full size. Setting color or colors repaints the
 * oval's fill. Changing activation switches the overlay into or out of its activated state and
 * redraws.
 */
package com.fenriro.android.sdk.ve.timeline.captions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import androidx.annotation.StyleRes
import videoeditor.R

class CaptionsCheckableColorView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, @StyleRes defStyle: Int = 0
) : View(context, attr, defStyle) {

    var color: Int = 0
        set(value) {
            field = value
            shapeDrawable.setColor(value)
        }
    /**
     * Assigning colors gives the oval gradient colors, while color gives it a solid fill; the
     * setter that ran last decides the fill.
     */
    var colors: IntArray = intArrayOf(Color.WHITE)
        set(value) {
            field = value
            shapeDrawable.colors = value
        }
    private val shapeDrawable = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    /**
     * The safe cast gives null if the resource is not a StateListDrawable; every later use is a
     * safe call, so the view then draws only the oval.
     */
    private val stateDrawable = context.getDrawable(R.drawable.bg_checkable_color) as? StateListDrawable

    override fun onDraw(canvas: Canvas) {
        shapeDrawable.draw(canvas)
        stateDrawable?.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Insets the oval on all sides; for example, a 4px inset in a 48x48 view gives oval bounds
        // 4..44 while the overlay covers 0..48.
        val margin = resources.getDimension(R.dimen.checkable_color_inset).toInt()
        shapeDrawable.setBounds(margin, margin, w - margin, h - margin)
        stateDrawable?.setBounds(0, 0, w, h)
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)

        // An empty state array puts the overlay back into its default, non-activated look.
        stateDrawable?.setState(if (activated) intArrayOf(android.R.attr.state_activated) else intArrayOf())
        invalidate()
    }

}
