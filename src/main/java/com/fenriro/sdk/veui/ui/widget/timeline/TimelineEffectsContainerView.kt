/*
 * Lays out the editor's effect views in rows and handles taps and long-press drags on them.
 * setTimelineViewProvider supplies the renderer, and setEffectsInfo matches child views to the
 * effect list by uuid, creating or rebinding each one. onMeasure sizes each child from its
 * duration, and onLayout places it by start time and row. Horizontal scrolling is shown in
 * dispatchDraw by shifting the children. Vertical row scrolling changes firstRow and requests a
 * new layout. Touch state (touched, lifted) is set on ACTION_DOWN, and UP, CANCEL and a move past
 * the slop all clear it through reset.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import app.editor3.TimedEffectRenderer
import app.model.TimelineEffect as Effect2
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The timeline's effect rows: one view per effect from the [TimedEffectRenderer], placed at
 * startOnTimelineMs and sized by effectDurationMs (timeMsPerPixel holds pixels per ms, as the
 * container's), one row per timelineIndex. Rows beyond the visible count scroll vertically.
 * A tap selects an effect; a long press lifts a movable one, which is dropped off the rows to be
 * removed.
 */
class TimelineEffectsContainerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class DragPart { LEFT_POINTER, RIGHT_POINTER, EFFECT }

    /**
     * The view reads startPosition and scrollOffset to place effects, and it allows a lift only
     * when isDragEnabled and canMoveEffect agree. It reports taps, lifts, drags, drops, edge hits
     * and row availability through the matching calls.
     */
    interface TimelineActionCallback {
        fun onScrollOffsetChanged(newScrollOffset: Int)
        val scrollOffset: Int
        fun onDragStarted()
        val isDragEnabled: Boolean
        fun onEdgeReached(reached: Boolean)
        val maxScrollOffset: Int
        fun onEffectSelected(effect: Effect2?)
        val timelineDurationMs: Long
        val startPosition: Int
        fun hasPointers(): Boolean
        fun onEdgeStateChanged(isAvailableTop: Boolean, isAvailableBottom: Boolean)
        fun canMoveEffect(effect: Effect2): Boolean
        fun onEffectDragged(effect: Effect2): Effect2?
        fun onScrollAvailabilityChanged(isAvailableTop: Boolean, isAvailableBottom: Boolean)
        fun onEffectDropped(effect: Effect2)
    }

    var actionCallback: TimelineActionCallback? = null

    /**
     * Setting it rebinds every existing view, passing the same effect as both old and new along
     * with the new factor, then requests a layout; at 0.1 a 2,500 ms effect measures 250 px wide.
     */
    var timeMsPerPixel: Double = 0.0
        set(value) {
            field = value
            effects.forEach { effect -> views[effect.uuid.uuid]?.let { renderer?.bindEffectView(it, effect, effect, value) } }
            requestLayout()
        }

    private var renderer: TimedEffectRenderer? = null
    private var effects: List<Effect2> = emptyList()
    /**
     * Child views keyed by effect uuid. setEffectsInfo keeps these keys a subset of the current
     * effects' uuids, so the lookup of the previous effect in setEffectsInfo finds it.
     */
    private val views = LinkedHashMap<UUID, View>()
    private var selected: Effect2? = null
    private var timelineCount = 1
    private var maxVisibleCount = 1
    /**
     * Index of the topmost visible row. It stays within 0..timelineCount - maxVisibleCount, or is
     * 0 when all rows fit.
     */
    private var firstRow = 0

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val longPressMs = ViewConfiguration.getLongPressTimeout().toLong()
    /**
     * The effect under the current press, and whether the long press has lifted it for dragging.
     */
    private var touched: Effect2? = null
    private var lifted = false
    private var downX = 0f
    private var downY = 0f
    /**
     * Runs after the long-press timeout. If dragging is disabled or canMoveEffect refuses, the
     * press stays a tap and ACTION_UP selects the effect.
     */
    private val liftRunnable = Runnable {
        val effect = touched ?: return@Runnable
        if (actionCallback?.isDragEnabled == true && actionCallback?.canMoveEffect(effect) == true) {
            lifted = true
            actionCallback?.onDragStarted()
        }
    }

    /**
     * Rows share the height evenly, and the floor of 1 avoids dividing by zero: 300 px with 3
     * visible rows gives 100 px rows.
     */
    private val rowHeight: Int get() = height / maxVisibleCount.coerceAtLeast(1)

    /**
     * Clearing every child makes setEffectsInfo create a fresh view for each current effect
     * through the new renderer.
     */
    fun setTimelineViewProvider(timedEffectRenderer: TimedEffectRenderer) {
        renderer = timedEffectRenderer
        views.clear()
        removeAllViews()
        setEffectsInfo(effects)
    }

    /**
     * Clamps firstRow down when rows go away: with 3 visible rows, firstRow 4 and a new count of
     * 5, it becomes 2.
     */
    fun setTimelineCount(timelineCount: Int) {
        this.timelineCount = timelineCount
        firstRow = firstRow.coerceAtMost((timelineCount - maxVisibleCount).coerceAtLeast(0))
        notifyRows()
        requestLayout()
    }

    fun setMaxVisibleTimelineCount(count: Int) {
        maxVisibleCount = count
        setTimelineCount(timelineCount)
    }

    /**
     * Views whose uuid left the list are removed, new uuids get new views, and the rest are
     * rebound with their previous and new state. Without a renderer, only the removals happen. The
     * selection is looked up again by uuid, so it points at the new instance, or becomes null if
     * that effect is gone.
     */
    fun setEffectsInfo(effectsInfo: List<Effect2>) {
        val renderer = renderer
        val old = effects.associateBy { it.uuid.uuid }
        effects = effectsInfo
        val ids = effectsInfo.map { it.uuid.uuid }.toSet()
        views.keys.filter { it !in ids }.forEach { removeView(views.remove(it)) }
        if (renderer != null) effectsInfo.forEach { effect ->
            val view = views[effect.uuid.uuid]
            if (view == null) {
                renderer.createEffectView(context, effect, timeMsPerPixel).also {
                    views[effect.uuid.uuid] = it
                    addView(it)
                }
            } else {
                renderer.bindEffectView(view, old.getValue(effect.uuid.uuid), effect, timeMsPerPixel)
            }
        }
        setSelectedEffect(selected?.let { s -> effectsInfo.firstOrNull { it.uuid == s.uuid } })
        requestLayout()
    }

    /**
     * Only marks the views' selected state and does not call onEffectSelected.
     */
    fun setSelectedEffect(effect: Effect2?) {
        selected = effect
        views.forEach { (id, view) -> view.isSelected = id == effect?.uuid?.uuid }
    }

    /**
     * top means rows are hidden above and bottom means rows are hidden below: with firstRow 1 and
     * 3 of 5 rows visible, 1 + 3 = 4 < 5, so both are true.
     */
    private fun notifyRows() {
        val top = firstRow > 0
        val bottom = firstRow + maxVisibleCount < timelineCount
        actionCallback?.onScrollAvailabilityChanged(top, bottom)
        actionCallback?.onEdgeStateChanged(top, bottom)
    }

    /**
     * Playhead position minus horizontal scroll plus start time in pixels: startPosition 540,
     * scrollOffset 200 and 1,000 ms at 0.1 px/ms give 340 + 100 = 440.
     */
    private fun left(effect: Effect2): Int {
        val callback = actionCallback
        val origin = if (callback == null) 0 else callback.startPosition - callback.scrollOffset
        return origin + (effect.startOnTimelineMs * timeMsPerPixel).roundToInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        effects.forEach { effect ->
            views[effect.uuid.uuid]?.measure(
                MeasureSpec.makeMeasureSpec((effect.effectDurationMs * timeMsPerPixel).roundToInt(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        effects.forEach { effect ->
            val view = views[effect.uuid.uuid] ?: return@forEach
            val left = left(effect)
            // Rows above firstRow get a negative top: timelineIndex 4, firstRow 2 and 100 px rows
            // give top 200.
            val top = (effect.timelineIndex - firstRow) * rowHeight
            view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
        }
    }

    /**
     * Moves each child to its current left before drawing, so a scrollOffset change shows without
     * a layout pass. The lifted view is left in place so its drag translation stays relative to
     * the press.
     */
    override fun dispatchDraw(canvas: android.graphics.Canvas) {
        effects.forEach { effect ->
            views[effect.uuid.uuid]?.let { if (it !== touchedView() || !lifted) it.offsetLeftAndRight(left(effect) - it.left) }
        }
        super.dispatchDraw(canvas)
    }

    private fun touchedView(): View? = touched?.let { views[it.uuid.uuid] }

    /**
     * When views overlap, the effect later in the list wins.
     */
    private fun effectAt(x: Float, y: Float): Effect2? = effects.lastOrNull { effect ->
        views[effect.uuid.uuid]?.let { x >= it.left && x < it.right && y >= it.top && y < it.bottom } == true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = lifted

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // A second ACTION_DOWN during a tracked press is consumed without restarting it. A
            // press on empty space returns false, so the rest of that gesture is not handled here.
            MotionEvent.ACTION_DOWN -> {
                if (touched != null) return true
                downX = ev.x
                downY = ev.y
                touched = effectAt(ev.x, ev.y)
                if (touched != null) postDelayed(liftRunnable, longPressMs)
                return touched != null
            }
            MotionEvent.ACTION_MOVE -> {
                val view = touchedView() ?: return false
                if (lifted) {
                    view.translationX = ev.x - downX
                    view.translationY = ev.y - downY
                    actionCallback?.onEdgeReached(ev.y < 0 || ev.y > height)
                    return true
                }
                // Past the slop the press is given up. If rows can scroll and the motion is mostly
                // vertical, it first scrolls one row, and a finger moving up shows the next row:
                // downY 100, y 80 and dx 3 with slop 8 give +1.
                if (abs(ev.x - downX) > touchSlop || abs(ev.y - downY) > touchSlop) {
                    if (timelineCount > maxVisibleCount && abs(ev.y - downY) > abs(ev.x - downX)) {
                        scrollRows(if (ev.y < downY) 1 else -1)
                    }
                    reset()
                    return false
                }
                return true
            }
            // State is reset before the callbacks run, so the view's translation is already zero
            // when a moved effect returned by onEffectDragged is rebound through setEffectsInfo.
            MotionEvent.ACTION_UP -> {
                val effect = touched ?: return false
                val wasLifted = lifted
                val outside = ev.y < 0 || ev.y > height
                reset()
                when {
                    wasLifted && outside -> actionCallback?.onEffectDropped(effect)
                    wasLifted -> actionCallback?.onEffectDragged(effect)?.let { moved ->
                        setEffectsInfo(effects.map { if (it.uuid == moved.uuid) moved else it })
                    }
                    else -> actionCallback?.onEffectSelected(effect)
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> reset()
        }
        return false
    }

    /**
     * Clamped at both ends: with 5 rows and 3 visible, firstRow stays in 0..2.
     */
    private fun scrollRows(delta: Int) {
        firstRow = (firstRow + delta).coerceIn(0, (timelineCount - maxVisibleCount).coerceAtLeast(0))
        notifyRows()
        requestLayout()
    }

    /**
     * The translation is cleared while touched still names the view. onEdgeReached(false) is sent
     * only when a drag was running.
     */
    private fun reset() {
        removeCallbacks(liftRunnable)
        touchedView()?.apply {
            translationX = 0f
            translationY = 0f
        }
        if (lifted) actionCallback?.onEdgeReached(false)
        touched = null
        lifted = false
    }
}
