/*
 * A View whose width follows a recording's duration. setDuration multiplies milliseconds by
 * msPerPixel and applies the result as a LinearLayout width. prepareAnimation builds a linear
 * animator from 0 to the maximum duration that feeds setDuration, but does not start it. Progress
 * moves by setting currentPlayTime, and only while the recording flag is set; finishIfNear clears
 * that flag. startWidthAnimation replaces the animator with a 200 ms width animation. Drawing is
 * clipped to a rounded rectangle that is rebuilt on each size change.
 */
package app.media.picker

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import kotlin.math.roundToInt

class RecordingProgressView(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : View(
    context, attr, defStyle
) {

    /**
     * Last value passed to setDuration, and -1 until then.
     */
    var durationMs = -1L

    private var msPerPixel: Double = 0.0

    private var animator: ValueAnimator? = null

    private var recording = false

    private val clipPath = Path()

    @JvmName("setMsPerPixel")
    fun setMsPerPixel(msPerPixel: Double) {
        this.msPerPixel = msPerPixel
    }

    @JvmName("getMsPerPixel")
    fun getMsPerPixel(): Double = msPerPixel

    /**
     * Corner radius in pixels, read when onSizeChanged rebuilds the clip path.
     */
    var cornerRadius: Int = 0
        set(value) {
            field = value
            requestLayout()
        }

    fun seekForward(position: Long) {
        animator?.let {
            // Only moves forward. A position behind the current play time is ignored.
            if (it.currentPlayTime < position) {
                it.currentPlayTime = position
            }
        }
    }

    fun startWidthAnimation(compactScaleRatio: Double) {
        // Animates the width from 0 to measuredWidth times the ratio. For example, 400 px at 0.5
        // goes from 0 to 200 px.
        animator = ValueAnimator.ofInt(0, (measuredWidth * compactScaleRatio).toInt()).apply {
            duration = 200
            interpolator = LinearInterpolator()
            addUpdateListener { valueAnimator ->

                val param = LinearLayout.LayoutParams(
                    valueAnimator.animatedValue as Int,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                setLayoutParams(param)
            }
        }
        animator?.start()
    }

    override fun draw(canvas: Canvas) {
        canvas.clipPath(clipPath)
        super.draw(canvas)
    }

    fun prepareAnimation(maxDurationMs: Long) {
        // With linear interpolation, the animated value equals the elapsed milliseconds. For
        // example, 1500 ms played of 3000 gives 1500, which setDuration turns into a width.
        animator = ValueAnimator.ofInt(0, maxDurationMs.toInt()).apply {
            duration = maxDurationMs
            interpolator = LinearInterpolator()
            addUpdateListener { valueAnimator -> setDuration((valueAnimator.animatedValue as Int).toLong()) }
        }
        recording = true
    }

    fun finishIfNear(durationThreshold: Long) {
        recording = false
        animator?.let {
            // Jumps to the end when the remaining time is under the threshold. For example,
            // duration 3000, played 2950 and threshold 100 leave 50, so play time becomes 3000.
            if (it.duration - it.currentPlayTime < durationThreshold) {
                it.currentPlayTime = it.duration
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        clipPath.reset()
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.addRoundRect(
            rect, cornerRadius.toFloat(), cornerRadius.toFloat(), Path.Direction.CW
        )
    }

    fun setColor(@ColorInt color: Int) {
        setBackgroundColor(color)
    }

    fun setDuration(durationMs: Long) {
        // For example, 1500 ms times 0.1 rounds to a width of 150 px.
        val width = (durationMs * msPerPixel).roundToInt()
        this.durationMs = durationMs
        setLayoutParams(
            LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT)
        )
    }

    fun setRecordingProgress(durationMs: Long) {
        // Ignored after finishIfNear or before prepareAnimation.
        if (recording) {
            animator?.let {
                it.currentPlayTime = durationMs
            }
        }
    }

    companion object
}
