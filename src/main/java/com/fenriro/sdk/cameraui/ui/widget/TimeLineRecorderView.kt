/*
 * Draws a bar whose filled spans are proportional to durations over actionMode.maxDurationMs.
 * setSegments replaces the finished durations and zeroes the live one, while setRecordingProgress
 * changes only the live one. Each setter invalidates, so onDraw repaints with the latest state.
 * Each span's right end loses gap pixels, which separates consecutive spans.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The recording bar of the camera: the recorded segments one after another, then the segment being
 * recorded, over the mode's maximum duration; a gap separates the segments.
 */
class TimeLineRecorderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    class ActionMode(val maxDurationMs: Long)

    private val backgroundPaint = Paint().apply { color = 0x66FFFFFF }
    private val segmentPaint = Paint().apply { color = Color.RED }
    /**
     * Two density-independent pixels, converted to pixels.
     */
    private val gap = resources.displayMetrics.density * 2

    var actionMode: ActionMode = ActionMode(0)
        set(value) {
            field = value
            invalidate()
        }

    private var segments: List<Long> = emptyList()
    private var recordingMs = 0L

    fun setSegments(durationsMs: List<Long>) {
        segments = durationsMs
        recordingMs = 0
        invalidate()
    }

    fun setRecordingProgress(recordedMs: Long) {
        recordingMs = recordedMs
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val left = paddingLeft.toFloat()
        val trackWidth = width - paddingLeft - paddingRight
        canvas.drawRect(left, top, left + trackWidth, bottom, backgroundPaint)
        val maxMs = actionMode.maxDurationMs
        // A zero maximum (the default ActionMode) draws only the background and avoids dividing by
        // zero.
        if (maxMs <= 0) return
        var x = left
        (segments + recordingMs).forEach { durationMs ->
            val segmentWidth = trackWidth * durationMs.toFloat() / maxMs
            // Spans past the track's end are clipped, so any later span starts at the end and
            // draws nothing.
            val right = (x + segmentWidth).coerceAtMost(left + trackWidth)
            // A span no wider than gap is skipped, but x still advances past it.
            if (right - gap > x) canvas.drawRect(x, top, right - gap, bottom, segmentPaint)
            x = right
        }
    }
}
