/*
 * Draws a record's thumbnails across an image area that leaves one handle width free on each side.
 * It shades the parts outside the trimmed range, draws handles while the trimmer is active and
 * draws a line at the player position. Callers set the duration and range through setParams and
 * the bitmaps through setThumbs. onSizeChanged tells the callback how many square thumbs fill the
 * area. Times map linearly to x and back through msToX and xToMs. A drag reports the range on each
 * move with finished false, and once more with finished true on up or cancel.
 */
package com.fenriro.sdk.veui.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Range
import android.view.MotionEvent
import android.view.View
import com.fenriro.sdk.core.Rotation
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * One record's thumbs in a row, with a start and an end handle that trim it. [getMode] is 1 while
 * the start handle is dragged, 2 while the end handle is, and 0 otherwise.
 */
class TrimmerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface ActionCallback {
        fun onThumbParamsChanged(thumbParams: ThumbParams)
        fun onTrimRangeChanged(range: Range<Long>, duration: Long, finished: Boolean)
    }

    data class ThumbParams(val width: Int, val height: Int, val count: Int)

    /** The record's whole duration and its trimmed part, in milliseconds. */
    data class Params(val durationMs: Long, val range: Range<Long>)

    /**
     * The handle width is 16dp converted to pixels.
     */
    private val handleWidth = (16 * resources.displayMetrics.density).roundToInt()
    private val handlePaint = Paint().apply { color = Color.WHITE }
    /**
     * Partly transparent black laid over the parts of the record outside the trimmed range.
     */
    private val shadePaint = Paint().apply { color = 0x99000000.toInt() }
    private val positionPaint = Paint().apply { color = Color.WHITE; strokeWidth = 2 * resources.displayMetrics.density }
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Reused for each thumb in onDraw, so drawing creates no new rectangle per thumb.
     */
    private val dst = RectF()

    private var actionCallback: ActionCallback? = null
    private var thumbs: List<Bitmap> = emptyList()
    private var durationMs = 0L
    private var startMs = 0L
    private var endMs = 0L
    private var playerPositionMs = 0L
    private var trimmerActive = false
    private var mode = 0

    fun getMode(): Int = mode

    fun getImageAreaStart(): Int = paddingLeft + handleWidth

    /**
     * Width between the two handle margins, never negative. Example: width 400, no padding and
     * handle 48 give 304.
     */
    fun getImageAreaWidth(): Int = (width - paddingLeft - paddingRight - 2 * handleWidth).coerceAtLeast(0)

    fun setActionCallback(callback: ActionCallback) {
        actionCallback = callback
    }

    private var thumbsRotation = Rotation.ROTATION_0

    fun setTrimmerState(active: Boolean) {
        trimmerActive = active
        invalidate()
    }

    /**
     * The range is taken as given and not clamped to the duration. Only touch moves clamp start
     * and end later.
     */
    fun setParams(params: Params) {
        durationMs = params.durationMs
        startMs = params.range.lower
        endMs = params.range.upper
        invalidate()
    }

    fun setThumbs(thumbs: List<Bitmap>) {
        this.thumbs = thumbs
        invalidate()
    }

    /** Thumbs are drawn turned by the record's rotation. */
    fun setThumbsRotation(rotation: Rotation) {
        thumbsRotation = rotation
        invalidate()
    }

    fun setPlayerPosition(position: Long) {
        playerPositionMs = position
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val thumbHeight = h - paddingTop - paddingBottom
        // The callback hears about thumb params only if it was set before the view got its size.
        if (thumbHeight > 0 && getImageAreaWidth() > 0) {
            // Thumbs are square with the inner height, and the count is rounded up so they cover
            // the area. Example: area 304 and height 100 give (304+99)/100 = 4.
            val count = (getImageAreaWidth() + thumbHeight - 1) / thumbHeight
            actionCallback?.onThumbParamsChanged(ThumbParams(thumbHeight, thumbHeight, count))
        }
    }

    /**
     * With no duration, every time maps to the area start. Otherwise x = start + width × ms /
     * duration; with start 48, width 304 and 2500 of 10000 ms, x is 124.
     */
    private fun msToX(ms: Long): Float =
        if (durationMs <= 0) getImageAreaStart().toFloat()
        else getImageAreaStart() + getImageAreaWidth() * ms.toFloat() / durationMs

    /**
     * The inverse of msToX, clamped to 0..durationMs, and 0 when the area has no width. With the
     * numbers above, x 200 gives (200−48)/304×10000 = 5000.
     */
    private fun xToMs(x: Float): Long {
        val areaWidth = getImageAreaWidth()
        if (areaWidth == 0) return 0
        return ((x - getImageAreaStart()) / areaWidth * durationMs).toLong().coerceIn(0, durationMs)
    }

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        if (thumbs.isNotEmpty()) {
            // The thumbs share the area width evenly, however many were set.
            val thumbWidth = getImageAreaWidth().toFloat() / thumbs.size
            thumbs.forEachIndexed { i, bitmap ->
                val left = getImageAreaStart() + i * thumbWidth
                dst.set(left, top, left + thumbWidth, bottom)
                canvas.save()
                // Each thumb turns about its own centre, so it stays in its slot.
                canvas.rotate(thumbsRotation.angle.toFloat(), dst.centerX(), dst.centerY())
                canvas.drawBitmap(bitmap, null as Rect?, dst, bitmapPaint)
                canvas.restore()
            }
        }
        val startX = msToX(startMs)
        val endX = msToX(endMs)
        canvas.drawRect(getImageAreaStart().toFloat(), top, startX, bottom, shadePaint)
        // The right-hand shade runs to the area end, which msToX(durationMs) gives.
        canvas.drawRect(endX, top, msToX(durationMs), bottom, shadePaint)
        if (trimmerActive) {
            // Handles sit outside the range: the start handle left of startX, the end handle right
            // of endX.
            canvas.drawRect(startX - handleWidth, top, startX, bottom, handlePaint)
            canvas.drawRect(endX, top, endX + handleWidth, bottom, handlePaint)
        }
        val positionX = msToX(playerPositionMs)
        canvas.drawLine(positionX, top, positionX, bottom, positionPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While inactive or with no duration, touches are not consumed, so they pass on to other
        // views.
        if (!trimmerActive || durationMs <= 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Distance from the touch to each handle's centre; handleWidth / 2 is integer
                // division.
                val toStart = abs(event.x - (msToX(startMs) - handleWidth / 2))
                val toEnd = abs(event.x - (msToX(endMs) + handleWidth / 2))
                mode = when {
                    // A touch within one handle width of both handles picks the start handle on a
                    // tie.
                    toStart <= handleWidth && toStart <= toEnd -> 1
                    toEnd <= handleWidth -> 2
                    else -> 0
                }
                // Consumes the down only when a handle is hit, so only then do the move and up of
                // that gesture arrive here.
                return mode != 0
            }
            MotionEvent.ACTION_MOVE -> {
                when (mode) {
                    // The touch is taken as the handle's centre, so half a width is added back to
                    // reach the range edge. Start cannot pass end, and end cannot fall below
                    // start, so the range can shrink to zero length.
                    1 -> startMs = xToMs(event.x + handleWidth / 2).coerceAtMost(endMs)
                    2 -> endMs = xToMs(event.x - handleWidth / 2).coerceAtLeast(startMs)
                    else -> return false
                }
                invalidate()
                actionCallback?.onTrimRangeChanged(Range(startMs, endMs), endMs - startMs, false)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // An up or cancel with no handle dragged is not consumed. Otherwise the mode
                // resets and the final range is reported with finished true.
                if (mode == 0) return false
                mode = 0
                actionCallback?.onTrimRangeChanged(Range(startMs, endMs), endMs - startMs, true)
            }
        }
        return true
    }
}
