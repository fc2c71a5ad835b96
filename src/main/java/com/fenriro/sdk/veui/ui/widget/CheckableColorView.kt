/*
 * Draws a round color swatch with a selection overlay on top of it. The oval is filled from
 * `color` or from the `colors` gradient, and is inset from the view edges by a fixed padding. The
 * overlay drawable covers the whole view, and its state follows the view's activated flag.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import files.resolveAttrResId as getResourceIdFromAttr
import resources.R.attr as AttrRes
import resources.R.dimen as DimenRes

internal class CheckableColorView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : View(context, attr, defStyle) {

    private val shapeDrawable = GradientDrawable()
        .apply {
            shape = GradientDrawable.OVAL
        }
    private val strokePadding = resources.getDimensionPixelSize(DimenRes.checkableColorStrokePadding)
    /**
     * The overlay comes from a drawable that the theme attribute points to. If that drawable is
     * not a StateListDrawable this stays null, and only the oval is drawn.
     */
    private val stateDrawable =
        context.getDrawable(context.getResourceIdFromAttr(AttrRes.checkableColorSelector)) as? StateListDrawable
    var color: Int = 0
        set(value) {
            field = value
            shapeDrawable.setColor(value)
        }
    var colors: IntArray = intArrayOf(Color.WHITE)
        set(value) {
            field = value
            shapeDrawable.colors = value
        }

    /**
     * The oval is drawn first so that the overlay's ring or check mark appears on top of it.
     */
    override fun onDraw(canvas: Canvas) {
        shapeDrawable.draw(canvas)
        stateDrawable?.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A 100px view with 4px padding gets oval bounds 4..96 on both axes, which leaves a gap
        // for the overlay's stroke.
        shapeDrawable.setBounds(strokePadding, strokePadding, w - strokePadding, h - strokePadding)
        stateDrawable?.setBounds(0, 0, w, h)
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        // An empty state array sends the StateListDrawable back to its default item, which is the
        // unselected look.
        stateDrawable?.state =
            if (activated) intArrayOf(android.R.attr.state_activated) else intArrayOf()
        invalidate()
    }
}
