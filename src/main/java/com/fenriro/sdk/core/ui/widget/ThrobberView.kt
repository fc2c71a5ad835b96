package com.fenriro.sdk.core.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.util.Log
import android.view.View
import files.stopAnimation
import ui.R.array as ArrayResIds
import ui.R.dimen as DimenResIds
import ui.R.styleable as StyleableResIds

/**
 * ThrobberView is a spinning radial gradient loading indicator
 */
class ThrobberView @JvmOverloads constructor(
        context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : View(context, attr, defStyle) {

    /**
     * View constants
     */
    private companion object {

        private const val LOG_TAG = "ThrobberView"

        // Minimum valid colors that need to be provided to properly show animation
        private const val COLORS_MIN = 2
    }

    /**
     * Default animation duration, in milliseconds
     */
    var duration: Long = 2200
        set(value) {
            field = value
            animator.duration = value
        }

    // Default width of the circle stroke, in pixel
    private var strokeWidth = context.resources.getDimension(DimenResIds.throbber_stroke_width)
    // Default colors to draw
    private var colors = context.resources.getIntArray(ArrayResIds.throbber_colors)
    // Rotation angle of the gradient circle
    private var rotationAngle = 90
    // Starting angle of the white arc
    private var arcStart = 0
    // Length of the white arc, in degrees
    private var arcSweep = 0
    // Is the view visible on the screen
    private var visibleToUser = false

    /**
     * Lazy so it is built on first draw, after init has read the XML stroke width and after the
     * view has been measured.
     */
    private val circleDrawArea: RectF by lazy(LazyThreadSafetyMode.NONE) {
        RectF(
            strokeWidth, strokeWidth, measuredWidth - strokeWidth, measuredHeight - strokeWidth
        )
    }

    /**
     * SweepGradient is centered on the measured size, so this too must wait until the first draw.
     */
    private val gradientPaint: Paint by lazy(LazyThreadSafetyMode.NONE) {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            this.strokeWidth = this@ThrobberView.strokeWidth
            shader = SweepGradient(measuredWidth / 2f, measuredHeight / 2f, colors, null)
        }
    }

    private val whitePaint: Paint by lazy(LazyThreadSafetyMode.NONE) {
        Paint().apply {
            color = Color.WHITE
            isAntiAlias = true
            style = Paint.Style.STROKE
            // the white ring is slightly thicker than the gradient one
            strokeWidth = this@ThrobberView.strokeWidth + 1
        }
    }

    /**
     * ValueAnimator that is responsible for spinning gradient circle
     */
    private val animator = ValueAnimator().also {
        // One cycle covers 0..540 in three 180-degree phases.
        it.setIntValues(0, 540)
        it.repeatCount = ValueAnimator.INFINITE
        it.duration = duration
        // The logic is not simple - it generates the linear animation of the white arc and simple
        // rotation of the entire gradient circle.
        it.addUpdateListener { valueAnimator ->
            val currentValue = valueAnimator.animatedValue as Int
            // Phase 0 grows the arc: at 90 it starts at 0, sweeps 91 and rotates 90. Phase 1 moves
            // a fixed 181-degree arc: at 270 it starts at 90. Phase 2 shrinks it with rotation
            // held at 360: at 450 it starts at 270 and sweeps 91. At exactly 540 no branch matches
            // and the previous values stay.
            when (currentValue / 180) {
                0 -> {
                    arcStart = 0
                    arcSweep = currentValue + 1
                    rotationAngle = currentValue
                }
                1 -> {
                    arcStart = currentValue - 180
                    arcSweep = 181
                    rotationAngle = currentValue
                }
                2 -> {
                    arcStart = currentValue - 180
                    arcSweep = 180 * 3 - currentValue + 1
                    rotationAngle = 180 * 2
                }
            }
            invalidate()
        }
    }

    init {
        // Turns the view so that drawArc's angle 0, normally at 3 o'clock, appears at the top.
        rotation = -90f

        // Try to retrieve custom attributes from XML
        context.obtainStyledAttributes(attr, StyleableResIds.ThrobberView).apply {
            strokeWidth = getDimension(StyleableResIds.ThrobberView_stroke_width, strokeWidth)
            // An absent attribute gives 0, which also ends in the catch, so the default colors
            // stay.
            getResourceId(StyleableResIds.ThrobberView_circle_colors, 0).also { colorsRes ->
                try {
                    this@ThrobberView.resources.getIntArray(colorsRes).also { res ->
                        if (hasValidColors(res)) {
                            colors = res
                        }
                    }
                } catch (e: Resources.NotFoundException) {
                    Log.w(LOG_TAG, "Circle colors resource array not found")
                }
            }
            recycle()
        }
    }

    /**
     * Function that checks if specified colors array has enough colors
     */
    private fun hasValidColors(colors: IntArray) = colors.size >= COLORS_MIN

    private fun startSpinning() {
        animator.start()
    }

    private fun stopSpinning() {
        animator.stopAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startSpinning()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopSpinning()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.apply {
            // Only the gradient ring is rotated; restore() leaves the white arc in the unrotated
            // frame.
            save()
            rotate(rotationAngle.toFloat(), measuredWidth / 2f, measuredHeight / 2f)
            drawArc(circleDrawArea, 0f, 360f, false, gradientPaint)
            restore()
            drawArc(
                circleDrawArea,
                arcStart.toFloat(),
                arcSweep.toFloat(),
                false,
                whitePaint
            )
        }
    }

    /**
     * Called when the visibility of this view to the user may have changed
     */
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // Acts only on a real change, so repeated callbacks with the same value do not restart the
        // animator.
        if (visibleToUser != isVisible) {
            visibleToUser = isVisible
            if (isVisible) {
                startSpinning()
            } else {
                stopSpinning()
            }
        }
    }
}
