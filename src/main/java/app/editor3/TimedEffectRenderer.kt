package app.editor3

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import app.model.TimelineEffect as Effect2

/**
 * An interface for rendering time effects
 */
interface TimedEffectRenderer {

    /**
     * Set view parameters based on its [Effect2]
     *
     * @param view Any view for effect presentation.
     * @param currentEffect The effect bound to the view.
     * @param newEffect the binding effect.
     * @param pxPerMs coefficient of pixel per millisecond.
     */
    fun bindEffectView(view: View, currentEffect: Effect2, newEffect: Effect2, pxPerMs: Double)

    /**
     * Create a view for effect presentation.
     *
     * @param context Current context to inflate view.
     * @param info Effect description.
     * @param timeMsPerPixel milliseconds per pixel.
     * @return a view for effect presentation.
     */
    fun createEffectView(
        context: Context,
        info: Effect2,
        timeMsPerPixel: Double
    ): View

    /**
     * Get background color for effect.
     *
     * @param view effect view.
     * @return background color value.
     */
    @ColorInt
    fun getBackgroundColor(view: View): Int

    /**
     * Get effect color.
     *
     * @param context the context with resources.
     * @param timedEffect Effect description.
     * @param alpha color alpha value from [0, 255]
     * @return effect color.
     */
    @ColorInt
    fun getEffectColor(
        context: Context,
        timedEffect: Effect2,
        @IntRange(from = 0, to = 255) alpha: Int
    ): Int

    object ColorUtils {
        @ColorInt
        fun withAlpha(
            renderer: TimedEffectRenderer,
            @ColorInt color: Int,
            @IntRange(from = 0, to = 255) colorAlpha: Int
        ): Int {
            // Keeps the RGB channels of color and replaces only its alpha: 0xFF336699 with alpha
            // 128 gives 0x80336699.
            return Color.argb(colorAlpha, Color.red(color), Color.green(color), Color.blue(color))
        }
    }
}
