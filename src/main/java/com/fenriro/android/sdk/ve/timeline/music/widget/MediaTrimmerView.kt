/*
 * Shows a track's trim range, its volume and fade outline and a player cursor, and turns touches
 * into new range or cursor positions. start, end and playerPositionProgress are percents of the
 * track and are kept with 0 <= start <= end <= 100. The setters write these values and redraw.
 * onTouchEvent picks what is dragged on the down event, moves it on each move and reports the
 * final value on lift. onDraw maps the percents to pixels through toX. While the cursor is dragged
 * (mode 3), setPlayerPosition is ignored, so the finger wins over the player.
 */
package com.fenriro.android.sdk.ve.timeline.music.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Range
import android.view.MotionEvent
import android.view.View
import app.timeline2.MusicTrimmerData
import kotlin.math.abs

/**
 * Trims a track: a start and an end handle over the content area, positions in percent of the
 * track (0..100), and a player cursor. mode is 1 while the start handle is dragged, 2 for the end
 * handle, 3 for the cursor and 0 otherwise.
 */
class MediaTrimmerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * onRangeChanged gets the range in percent (0..100). isFinished is false on each move and true
     * once on lift or cancel.
     */
    interface TrimmerListener {
        fun onRangeChanged(contentRange: Range<Float>, isFinished: Boolean)
        fun onTrimStarted()
        fun onPositionDragStarted()
        fun onTrimEnded()
        fun onPositionDragEnded()
    }

    /**
     * positionRatio is the cursor's percent divided by 100. isFinished is true only on lift or
     * cancel.
     */
    interface TrimmerCursorChangeListener {
        fun onCursorChanged(positionRatio: Float, isFinished: Boolean)
    }

    private val density = resources.displayMetrics.density
    /**
     * 12 dp in pixels, for example 36 px at density 3.
     */
    private val handleWidth = 12 * density
    private val handlePaint = Paint().apply { color = Color.WHITE }
    private val shadePaint = Paint().apply { color = 0x99000000.toInt() }
    private val fadePaint = Paint().apply { color = 0x66FFFFFF; strokeWidth = 2 * density }
    private val cursorPaint = Paint().apply { color = Color.WHITE; strokeWidth = 2 * density }

    private var trimmerListener: TrimmerListener? = null
    private var cursorListener: TrimmerCursorChangeListener? = null
    private var trimmerData: MusicTrimmerData? = null
    /**
     * These are percents of the track; the setters and the move clamps keep start <= end, so Range
     * never gets reversed bounds.
     */
    private var start = 0f
    private var end = 100f
    private var minRange = 0f
    private var pointersVisible = true

    var mode: Int = 0
        private set

    /** The cursor's place in percent of the track. */
    var playerPositionProgress: Float = 0f
        private set

    val rangePositionsProgress: Range<Float> get() = Range(start, end)

    /**
     * The content area is inset by one handle width on each side, so handles drawn just outside it
     * at 0% or 100% stay inside the view.
     */
    val contentAreaStart: Float get() = paddingLeft + handleWidth
    /**
     * Example: width 1000 with no padding and a 36 px handle gives 928. A narrower view gives 0,
     * not a negative width.
     */
    val contentAreaWidth: Float get() = (width - paddingLeft - paddingRight - 2 * handleWidth).coerceAtLeast(0f)

    fun setOnTrimmerChangeListener(listener: TrimmerListener) {
        trimmerListener = listener
    }

    fun setOnTrimmerCursorChangeListener(listener: TrimmerCursorChangeListener) {
        cursorListener = listener
    }

    fun bindTrimmerData(data: MusicTrimmerData) {
        trimmerData = data
        invalidate()
    }

    /** [ratio] is the shortest range as a part (0..1) of the track. */
    fun setMinRangeRatio(ratio: Float) {
        // Example: 0.1 becomes 10, so the handles stay at least 10 percent apart while dragged.
        minRange = (ratio * 100).coerceIn(0f, 100f)
    }

    fun setTrimPositionsRatio(progressRange: Range<Float>) {
        start = progressRange.lower.coerceIn(0f, 100f)
        // Example: the range 120..130 becomes start 100 and end 100. minRange is not applied here.
        end = progressRange.upper.coerceIn(start, 100f)
        invalidate()
    }

    /** [ratio] is the player's place as a part (0..1) of the track. */
    fun setPlayerPosition(ratio: Float) {
        if (mode == 3) return
        playerPositionProgress = (ratio * 100).coerceIn(0f, 100f)
        invalidate()
    }

    fun setTrimPointersVisible(isVisible: Boolean) {
        pointersVisible = isVisible
        invalidate()
    }

    /**
     * Example: a 36 px area start, a 928 px width and 25 percent give x = 268. toProgress turns
     * 268 back into 25.
     */
    private fun toX(progress: Float): Float = contentAreaStart + contentAreaWidth * progress / 100
    private fun toProgress(x: Float): Float =
        if (contentAreaWidth == 0f) 0f else ((x - contentAreaStart) / contentAreaWidth * 100).coerceIn(0f, 100f)

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val startX = toX(start)
        val endX = toX(end)
        canvas.drawRect(contentAreaStart, top, startX, bottom, shadePaint)
        canvas.drawRect(endX, top, toX(100f), bottom, shadePaint)
        trimmerData?.takeIf { it.playbackDuration > 0 }?.let { data ->
            val level = bottom - (bottom - top) * data.volume.coerceIn(0f, 1f)
            // Example: a 464 px range over 10000 ms gives 0.0464 px per ms, so a 2000 ms fade-in
            // spans about 93 px.
            val pxPerMs = (endX - startX) / data.playbackDuration
            val fadeInEnd = startX + data.fadeEffect.fadeInDurationMs * pxPerMs
            val fadeOutStart = endX - data.fadeEffect.fadeOutDurationMs * pxPerMs
            // The three lines draw a rise, a flat stretch at the volume level and a fall.
            canvas.drawLine(startX, bottom, fadeInEnd, level, fadePaint)
            canvas.drawLine(fadeInEnd, level, fadeOutStart, level, fadePaint)
            canvas.drawLine(fadeOutStart, level, endX, bottom, fadePaint)
        }
        if (pointersVisible) {
            // Handles sit outside the range: the start handle is left of startX and the end handle
            // is right of endX.
            canvas.drawRect(startX - handleWidth, top, startX, bottom, handlePaint)
            canvas.drawRect(endX, top, endX + handleWidth, bottom, handlePaint)
        }
        val cursorX = toX(playerPositionProgress)
        canvas.drawLine(cursorX, top, cursorX, bottom, cursorPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val progress = toProgress(event.x)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Distances are measured to each handle's centre. A touch within one handle width
                // counts as a hit, and a tie goes to the start handle.
                val toStart = abs(event.x - (toX(start) - handleWidth / 2))
                val toEnd = abs(event.x - (toX(end) + handleWidth / 2))
                mode = when {
                    pointersVisible && toStart <= handleWidth && toStart <= toEnd -> 1
                    pointersVisible && toEnd <= handleWidth -> 2
                    else -> 3
                }
                // A touch away from the handles, or any touch while they are hidden, jumps the
                // cursor at once.
                if (mode == 3) {
                    playerPositionProgress = progress
                    trimmerListener?.onPositionDragStarted()
                    cursorListener?.onCursorChanged(progress / 100, false)
                } else {
                    trimmerListener?.onTrimStarted()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Mode 0 means no down event was taken, so the move is refused without a redraw.
                when (mode) {
                    // Example: with end 60 and minRange 10, a finger at 55 sets start to 50.
                    1 -> start = progress.coerceAtMost(end - minRange).coerceAtLeast(0f)
                    2 -> end = progress.coerceAtLeast(start + minRange).coerceAtMost(100f)
                    3 -> {
                        playerPositionProgress = progress
                        cursorListener?.onCursorChanged(progress / 100, false)
                    }
                    else -> return false
                }
                if (mode != 3) trimmerListener?.onRangeChanged(rangePositionsProgress, false)
            }
            // A cancel ends the drag like a lift and still reports the final value.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                when (mode) {
                    1, 2 -> {
                        trimmerListener?.onRangeChanged(rangePositionsProgress, true)
                        trimmerListener?.onTrimEnded()
                    }
                    3 -> {
                        cursorListener?.onCursorChanged(playerPositionProgress / 100, true)
                        trimmerListener?.onPositionDragEnded()
                    }
                    else -> return false
                }
                // Resetting the mode lets setPlayerPosition move the cursor again.
                mode = 0
            }
        }
        // Other action kinds also end here; returning true keeps the rest of the gesture coming to
        // this view.
        invalidate()
        return true
    }
}
