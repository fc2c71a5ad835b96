/*
 * Draws one number centered in the view and animates it from a java.util.Timer that fires every
 * millisecond on a background thread. Each tick writes the text, size and alpha into @Volatile
 * fields and posts invalidate, so onDraw reads them on the UI thread. A per-second frame counter
 * drives the pop-in size and fade and wraps every 1000 ticks with an onAnimationStep call. The run
 * ends after animationTimeMs ticks, with onAnimationEnd posted to the UI thread. Set the listener
 * before startAnimation so it receives the start callback.
 */
package app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import java.util.Timer
import java.util.TimerTask

/**
 * View that draws an animated timer counter
 */
class CounterAnimationView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val textPaint: TextPaint


    /**
     * Half the sum of descent and ascent, measured once at the initial size; onDraw subtracts it
     * from the vertical center so the glyphs straddle the midline.
     */
    private var baselineOffset = 0f
    @Volatile
    private var alpha = 255
    private var textSize = 120f
    private var textColor = Color.WHITE

    private var animatorListener: AnimatorCallback? = null
    @Volatile
    private var text = ""
    @Volatile
    private var animatedTextSize = 0f

    private var timer: Timer? = null
    @Volatile
    private var elapsedTicks = 0
    @Volatile
    private var frameCounter = 0

    var isAnimating: Boolean = false

    /**
     * Reads text size and color from the styled attributes and prepares the paint.
     */
    init {

        // Falls back to 120 px and white when the attributes are absent; the TypedArray is
        // recycled once both values are read.
        context.obtainStyledAttributes(attrs, R.styleable.TimerCounterAnimationView).apply {
            textSize = getDimensionPixelSize(
                R.styleable.TimerCounterAnimationView_textSize,
                120
            ).toFloat()
            textColor = getColor(R.styleable.TimerCounterAnimationView_textColor, Color.WHITE)
            animatedTextSize = textSize
            recycle()
        }
        textPaint = TextPaint().apply {
            textSize = this@CounterAnimationView.textSize
            color = textColor
            isAntiAlias = true
            style = Paint.Style.FILL
            textAlign = Paint.Align.CENTER
        }

        // Calculate the center point of the text and center it vertically.
        baselineOffset = (textPaint.descent() + textPaint.ascent()) / 2
    }

    fun setAnimatorListener(listener: AnimatorCallback?) {
        animatorListener = listener
    }

    /**
     * Stops animation.
     */
    fun cancelAnimation() {
        stopTimer()
        animatorListener?.onAnimationCancel(ValueAnimator())
    }

    /**
     * Draws the current value on canvas with the animated size and alpha.
     *
     * @param canvas canvas to draw text on.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        textPaint.textSize = animatedTextSize
        textPaint.alpha = alpha
        canvas.drawText(
            text,
            width / 2f,
            (height / 2) - baselineOffset,
            textPaint
        )
    }

    /**
     * Starts a timer that ticks every millisecond until [animationTimeMs] ticks have passed.
     */
    fun startAnimation(animationTimeMs: Long, isCountDown: Boolean) {
        elapsedTicks = 0
        frameCounter = 0
        isAnimating = true
        animatorListener?.onAnimationStart(ValueAnimator())
        // Cancels any earlier timer so two tasks never write the same fields.
        if (timer != null) timer!!.cancel()
        timer = Timer()

        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {

                if (elapsedTicks < animationTimeMs) {
                    // Each 1000 ticks the counter wraps to 0, and onAnimationStep runs directly on
                    // the timer thread rather than being posted.
                    if (frameCounter >= 1000) {
                        animatedTextSize = textSize
                        frameCounter = 0
                        animatorListener?.onAnimationStep(ValueAnimator())
                    }
                    // Size by frame: under 250 it grows as frame×4/1000, so frame 100 gives
                    // 0.4×textSize; from 250 to 900 it is full size; above 900 it shrinks, so
                    // frame 950 gives 0.9×textSize. Alpha is 0 below frame 200 and 255 from then
                    // on.
                    animatedTextSize = computeTextSize(frameCounter, textSize)
                    alpha = computeAlpha(frameCounter)

                    // Integer division gives the shown second: counting down from 3000, tick 0
                    // shows 4, ticks 1 to 1000 show 3 and tick 1001 shows 2; counting up, ticks 0
                    // to 999 show 1 and tick 1000 shows 2.
                    text = if (isCountDown) {
                        ((animationTimeMs + 1000 - elapsedTicks) / 1000).toString()
                    } else {
                        ((elapsedTicks + 1000) / 1000).toString()
                    }

                    post { invalidate() }
                    frameCounter++
                    elapsedTicks++
                } else {
                    stopTimer()
                    // The end callback is posted to the view's UI thread queue, not run on the
                    // timer thread.
                    post {
                        animatorListener?.onAnimationEnd(ValueAnimator())
                    }
                }
            }
        }, 0, 1)
    }

    private fun stopTimer() {
        isAnimating = false
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    companion object {
        private const val DECIMAL_MILLISECOND = 1000
        private const val STAGE1 = 250
        private const val STAGE2 = 200
        private const val STAGE4 = 900

        private fun computeAlpha(input: Int): Int {
            return (255 *
                    (if (input < STAGE2) 0 else DECIMAL_MILLISECOND) /
                    DECIMAL_MILLISECOND.toFloat()).toInt()
        }

        private fun computeTextSize(input: Int, textSize: Float): Float {
            return (if (input < STAGE1) input * 4 else (if (input > STAGE4) DECIMAL_MILLISECOND - (input - STAGE4) * 2 else DECIMAL_MILLISECOND)) /
                    DECIMAL_MILLISECOND.toFloat() *
                    textSize
        }
    }
}
