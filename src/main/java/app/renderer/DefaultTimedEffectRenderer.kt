/*
 * Renders timed effects as plain views whose background comes from
 * TimedEffectRenderer.ColorUtils.withAlpha applied to one color resource. Both view paths ask for
 * full alpha, and getBackgroundColor reads the color back from the view's ColorDrawable.
 */
package app.renderer

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.ContextCompat
import app.editor3.TimedEffectRenderer
import app.model.TimelineEffect as Effect2
import effects.DefaultColorRes

/**
 * Shows every timed effect as a block in the default effect color.
 */
class DefaultTimedEffectRenderer : TimedEffectRenderer {

    override fun bindEffectView(view: View, currentEffect: Effect2, newEffect: Effect2, pxPerMs: Double) {
        // Only newEffect is passed on; currentEffect and pxPerMs take no part.
        view.setBackgroundColor(getEffectColor(view.context, newEffect, OPAQUE))
    }

    override fun createEffectView(context: Context, info: Effect2, timeMsPerPixel: Double): View =
        View(context).apply { setBackgroundColor(getEffectColor(context, info, OPAQUE)) }

    /**
     * A background that is not a ColorDrawable, or no background at all, reads as transparent.
     */
    override fun getBackgroundColor(view: View): Int = (view.background as? ColorDrawable)?.color ?: Color.TRANSPARENT

    override fun getEffectColor(context: Context, timedEffect: Effect2, alpha: Int): Int =
        TimedEffectRenderer.ColorUtils.withAlpha(this, ContextCompat.getColor(context, DefaultColorRes), alpha)

    private companion object {
        const val OPAQUE = 255
    }
}
