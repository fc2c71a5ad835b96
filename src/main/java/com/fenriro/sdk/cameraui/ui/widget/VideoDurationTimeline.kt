/*
 * Maps durations between minDurationMs and maxDurationMs linearly onto the padded track width:
 * durationToX maps for drawing, and onTouchEvent maps back from touches. A new maximum resets the
 * requested duration to that maximum, while a new minimum only raises it. Every touch event sets
 * the requested duration, repaints and reports it through the callback.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A bar spanning the durations from [minDurationMs] to [maxDurationMs]: the recorded part is
 * filled, and dragging moves the thumb that sets [requestedDurationMs].
 */
class VideoDurationTimeline @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private val recordedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private var actionCallback: ((Long) -> Unit)? = null

    var minDurationMs: Long = 0
        set(value) {
            field = value
            // This keeps the requested duration at or above the minimum; it may still exceed
            // maxDurationMs until that is set.
            requestedDurationMs = requestedDurationMs.coerceAtLeast(value)
            invalidate()
        }

    var maxDurationMs: Long = 0
        set(value) {
            field = value
            requestedDurationMs = value
            invalidate()
        }

    var recordedDurationMs: Long = 0
        set(value) {
            field = value
            invalidate()
        }

    var requestedDurationMs: Long = 0
        private set

    fun setOnActionCallback(callback: (Long) -> Unit) {
        actionCallback = callback
    }

    /** The x position, in this view, of [durationMs] counted from [minDurationMs]. */
    fun durationToX(durationMs: Long): Float {
        val range = maxDurationMs - minDurationMs
        val trackWidth = width - paddingLeft - paddingRight
        // An empty or inverted range puts every position at the track's left edge.
        if (range <= 0) return paddingLeft.toFloat()
        // Callers pass an offset from minDurationMs: with min 3000, max 15000 and a 240 px track,
        // 9000 ms is passed as 6000 and lands 120 px right of paddingLeft.
        return paddingLeft + trackWidth * durationMs.coerceIn(0, range).toFloat() / range
    }

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        val half = height / 8f
        canvas.drawRect(paddingLeft.toFloat(), cy - half, (width - paddingRight).toFloat(), cy + half, trackPaint)
        // Recorded time below the minimum gives a negative offset, which coerceIn turns into an
        // empty fill.
        canvas.drawRect(paddingLeft.toFloat(), cy - half, durationToX(recordedDurationMs - minDurationMs), cy + half, recordedPaint)
        canvas.drawCircle(durationToX(requestedDurationMs - minDurationMs), cy, height / 4f, thumbPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled view doesn't consume the touch, so it passes on.
        if (!isEnabled) return false
        val trackWidth = width - paddingLeft - paddingRight
        if (trackWidth <= 0) return false
        // Touches beyond either end clamp to the range's ends.
        val fraction = ((event.x - paddingLeft) / trackWidth).coerceIn(0f, 1f)
        // Example: min 3000, max 15000 and fraction 0.25 give 3000 + 3000 = 6000 ms; toLong
        // truncates.
        requestedDurationMs = minDurationMs + ((maxDurationMs - minDurationMs) * fraction).toLong()
        invalidate()
        actionCallback?.invoke(requestedDurationMs)
        // Consuming every event, including ACTION_DOWN, keeps the following moves coming to this
        // view.
        return true
    }
}
