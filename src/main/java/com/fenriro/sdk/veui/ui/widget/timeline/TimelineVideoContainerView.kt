/*
 * Draws the video ranges side by side as bitmap strips and handles taps and long-press drags on
 * ranges and transitions. The zoom is held in pxPerMs, which updateScale derives from the thumb
 * width and scale and reports through onScaleChanged; every position, from rangeLeft to the hit
 * tests, is computed from it and from origin(). notifyThumbParams tells the callback which thumbs
 * to make for the current size, and setThumbs supplies the bitmaps keyed by media id. Touch state
 * is set on ACTION_DOWN and cleared by reset.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.ParcelUuid
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import app.transitions.TransitionData
import app.video.VideoRecordRange
import com.fenriro.sdk.ve.thumbs.ThumbsData
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The timeline's video strip: each range drawn as its thumbs, one thumb per second at scale 1,
 * placed from the container's playhead (startPosition) minus its scroll offset (startOffset).
 * A tap selects a range or a transition; a long press lifts a range, which is removed when dropped
 * above the strip.
 */
class TimelineVideoContainerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface ActionCallback {
        fun onScrolled(newPosition: Int)
        fun onDragStart()
        fun onScaleChanged(newMsPerPixel: Double)
        val startOffset: Int
        fun onTransitionClick(transitionData: TransitionData)
        fun formatTime(timeMs: Long): String
        fun onRangeClick(selectedRange: VideoRecordRange)
        fun onRangeDragEnd(range: VideoRecordRange)
        fun onRangeLifted(range: VideoRecordRange?)
        fun onThumbParamsChanged(thumbParams: ThumbParams)
        val startPosition: Int
        val videoDurationMs: Long
        val aspectRatio: Float
    }

    /** Thumb size in pixels, thumbs visible at once and how many screens of thumbs to make. */
    data class ThumbParams(val width: Int, val height: Int, val thumbsPerScreen: Int, val screens: Int)

    /**
     * thumbWidth depends on the callback's aspectRatio, so a new callback recomputes the scale.
     */
    var actionCallback: ActionCallback? = null
        set(value) {
            field = value
            updateScale()
        }

    /**
     * When true, a size change reports thumb params even while a pinch rescale is pending.
     */
    var shouldSetThumbsParamsDirectly = false

    private var ranges: List<VideoRecordRange> = emptyList()
    private var transitions: List<TransitionData> = emptyList()
    private var thumbs: Map<ParcelUuid, List<Bitmap>> = emptyMap()
    private var thumbsMeta: ThumbsData.ThumbsMeta? = null
    private var selectedRange: VideoRecordRange? = null
    private var transitionsEnabled = true
    private var scale = 1f
    /**
     * Pixels per millisecond, the single factor behind every horizontal position in this view.
     */
    private var pxPerMs = 0.0
    /**
     * Set by requestRescale, it keeps onSizeChanged from reporting thumb params until
     * notifyThumbParams clears it.
     */
    private var rescaleRequested = false

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val longPressMs = ViewConfiguration.getLongPressTimeout().toLong()
    private var tracked: VideoRecordRange? = null
    private var trackedTransition: TransitionData? = null
    private var lifted = false
    private var downX = 0f
    private var downY = 0f
    private var dragDx = 0f
    private var dragDy = 0f
    /**
     * Lifts any tracked range once the long-press timeout passes, with no further check, and
     * redraws it at its drag offset.
     */
    private val liftRunnable = Runnable {
        tracked?.let {
            lifted = true
            actionCallback?.onDragStart()
            invalidate()
        }
    }

    private val thumbPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val emptyPaint = Paint().apply { color = Color.DKGRAY }
    private val selectedPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val transitionPaint = Paint().apply { color = Color.WHITE }
    /**
     * Side of the square marker drawn at each range boundary. transitionAt accepts presses up to
     * this distance on either side, which is twice the drawn half-width.
     */
    private val transitionSize = 16 * resources.displayMetrics.density
    private val src = Rect()
    private val dst = RectF()

    /** Length of all ranges in pixels: the largest scroll offset. */
    val imageAreaRange: Int
        get() = (ranges.sumOf { it.playLengthMs } * pxPerMs).roundToInt()

    /**
     * Padded height, at least 1 px, so the width and scale math never starts from zero.
     */
    private val thumbHeight: Int get() = (height - paddingTop - paddingBottom).coerceAtLeast(1)
    /**
     * Height times the callback's aspect ratio, or a square without a callback: 90 px at 16:9
     * gives 160 px.
     */
    private val thumbWidth: Int
        get() = (thumbHeight * (actionCallback?.aspectRatio ?: 1f)).roundToInt().coerceAtLeast(1)

    fun isDragging(): Boolean = lifted

    fun setScale(scale: Float) {
        this.scale = scale
        updateScale()
    }

    /** Thumbs are asked for again once the pinch ends ([notifyThumbParams]). */
    fun requestRescale() {
        rescaleRequested = true
    }

    /**
     * A window of width w can cut into at most ceil(w / thumbWidth) + 1 thumbs, hence the + 1:
     * 1080 px with 160 px thumbs gives 7 + 1 = 8. screens counts how many view widths the ranges
     * span, at least 1: 5,000 px over 1080 px gives 5.
     */
    fun notifyThumbParams() {
        rescaleRequested = false
        // The pending rescale is cleared even when nothing can be reported yet.
        if (width == 0 || height == 0) return
        val visible = ceil(width.toDouble() / thumbWidth).toInt() + 1
        val screens = ceil(imageAreaRange.toDouble() / width).toInt().coerceAtLeast(1)
        actionCallback?.onThumbParamsChanged(ThumbParams(thumbWidth, thumbHeight, visible, screens))
    }

    /**
     * At scale 1 a second spans one thumb width: 160 px thumbs give 0.16 px/ms, and scale 2 gives
     * 0.32. It is skipped while the height is 0, when thumbWidth would only be its 1 px floor.
     */
    private fun updateScale() {
        if (height == 0) return
        pxPerMs = thumbWidth / 1000.0 * scale
        actionCallback?.onScaleChanged(pxPerMs)
        invalidate()
    }

    fun setThumbsMeta(thumbsMeta: ThumbsData.ThumbsMeta) {
        this.thumbsMeta = thumbsMeta
        invalidate()
    }

    fun setThumbs(thumbs: Map<ParcelUuid, List<Bitmap>>) {
        this.thumbs = thumbs
        invalidate()
    }

    fun setRanges(ranges: List<VideoRecordRange>, transitions: List<TransitionData>) {
        this.ranges = ranges
        this.transitions = transitions
        invalidate()
    }

    fun setSelectedRange(range: VideoRecordRange?) {
        selectedRange = range
        invalidate()
    }

    fun setTransitionsEnabled(enabled: Boolean) {
        transitionsEnabled = enabled
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateScale()
        // The scale is refreshed first, so the screens count uses the new pxPerMs.
        if (shouldSetThumbsParamsDirectly || !rescaleRequested) notifyThumbParams()
    }

    /**
     * Screen x of time zero: the playhead position minus how far the strip is scrolled.
     */
    private fun origin(): Float {
        val callback = actionCallback ?: return 0f
        return (callback.startPosition - callback.startOffset).toFloat()
    }

    /**
     * Sum of the earlier ranges' play lengths in pixels: origin 540 and a first range of 3,000 ms
     * at 0.16 px/ms put the second range at 1020. An index of ranges.size gives the end of the
     * last range.
     */
    private fun rangeLeft(index: Int): Float =
        origin() + (ranges.take(index).sumOf { it.playLengthMs } * pxPerMs).toFloat()

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        ranges.forEachIndexed { index, range ->
            val left = rangeLeft(index)
            val right = left + (range.playLengthMs * pxPerMs).toFloat()
            // A lifted range and its selection outline are drawn inside a save/restore shifted by
            // the drag offset, so only that range moves.
            if (range == tracked && lifted) canvas.save().also { canvas.translate(dragDx, dragDy) }
            drawThumbs(canvas, range, left, right, top, bottom)
            if (range == selectedRange) canvas.drawRect(left, top, right, bottom, selectedPaint)
            if (range == tracked && lifted) canvas.restore()
            // Markers sit at the right edge of every range but the last. A transition whose
            // isValid is false is dimmed, and a missing transition entry is drawn at full alpha.
            if (transitionsEnabled && index < ranges.lastIndex) {
                transitionPaint.alpha = if (transitions.getOrNull(index)?.isValid == false) 0x60 else 0xFF
                canvas.drawRect(right - transitionSize / 2, (top + bottom - transitionSize) / 2,
                    right + transitionSize / 2, (top + bottom + transitionSize) / 2, transitionPaint)
            }
        }
    }

    /**
     * Bitmaps are spread evenly over the range while each is drawn thumbWidth wide, and the clip
     * keeps any overflow inside the range: a 480 px range with 3 bitmaps places them 160 px apart.
     * A range with no bitmaps is drawn as a dark grey block.
     */
    private fun drawThumbs(canvas: Canvas, range: VideoRecordRange, left: Float, right: Float, top: Float, bottom: Float) {
        val bitmaps = thumbs[range.mediaId].orEmpty()
        if (bitmaps.isEmpty()) {
            canvas.drawRect(left, top, right, bottom, emptyPaint)
            return
        }
        val step = (right - left) / bitmaps.size
        canvas.save()
        canvas.clipRect(left, top, right, bottom)
        bitmaps.forEachIndexed { i, bitmap ->
            src.set(0, 0, bitmap.width, bitmap.height)
            dst.set(left + i * step, top, left + i * step + thumbWidth, bottom)
            canvas.drawBitmap(bitmap, src, dst, thumbPaint)
        }
        canvas.restore()
    }

    /**
     * Only x is tested, over the half-open span from a range's left edge to the next range's left
     * edge.
     */
    private fun rangeAt(x: Float): VideoRecordRange? =
        ranges.indices.firstOrNull { x >= rangeLeft(it) && x < rangeLeft(it + 1) }?.let(ranges::get)

    /**
     * Boundary i lies between ranges i and i + 1 and maps to transitions[i]. The first boundary
     * within transitionSize of x wins.
     */
    private fun transitionAt(x: Float): TransitionData? {
        if (!transitionsEnabled) return null
        return (0 until ranges.lastIndex).firstOrNull { abs(rangeLeft(it + 1) - x) <= transitionSize }
            ?.let(transitions::getOrNull)
    }

    /**
     * Reports whether a range is lifted, like isDragging.
     */
    fun onInterceptTouchEvent(ev: MotionEvent): Boolean = lifted

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (tracked != null || trackedTransition != null) return true
                downX = ev.x
                downY = ev.y
                // Transitions are tested first, so a press near a boundary picks the transition
                // and never schedules a lift.
                trackedTransition = transitionAt(ev.x)
                tracked = if (trackedTransition == null) rangeAt(ev.x) else null
                if (tracked != null) postDelayed(liftRunnable, longPressMs)
                return tracked != null || trackedTransition != null
            }
            MotionEvent.ACTION_MOVE -> {
                if (lifted) {
                    dragDx = ev.x - downX
                    dragDy = ev.y - downY
                    invalidate()
                    return true
                }
                if (tracked == null && trackedTransition == null) return false
                // Moving past the slop before the lift gives up the press, so no tap fires on
                // release.
                if (abs(ev.x - downX) > touchSlop || abs(ev.y - downY) > touchSlop) {
                    reset()
                    return false
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                val range = tracked
                val transition = trackedTransition
                val wasLifted = lifted
                // Only a release above the strip counts as lifting the range off; a release
                // anywhere else ends the drag.
                val liftedAbove = ev.y < 0
                // reset runs before the callbacks, so the drag offsets are cleared and redrawn
                // whatever the callbacks do.
                reset()
                when {
                    wasLifted && range != null ->
                        if (liftedAbove) actionCallback?.onRangeLifted(range) else actionCallback?.onRangeDragEnd(range)
                    transition != null -> actionCallback?.onTransitionClick(transition)
                    range != null -> actionCallback?.onRangeClick(range)
                    else -> return false
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> reset()
        }
        return false
    }

    /**
     * Also cancels a pending lift and redraws, so a lifted range snaps back.
     */
    private fun reset() {
        removeCallbacks(liftRunnable)
        tracked = null
        trackedTransition = null
        lifted = false
        dragDx = 0f
        dragDy = 0f
        invalidate()
    }
}
