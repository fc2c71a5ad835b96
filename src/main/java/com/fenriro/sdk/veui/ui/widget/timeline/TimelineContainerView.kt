/*
 * Hosts the video track, the effect tracks, a single-range view, a time label and a volume badge,
 * and scrolls them together by one horizontal pixel offset, currentPosition. Drags, flings and
 * child requests move that offset, either directly or through the Scroller. Each dispatchDraw
 * steps the Scroller, clamps the offset to 0..maxPosition, converts it to milliseconds and reports
 * it through ActionCallback.onPositionSeeked. Children read the offset and the half-width centerX
 * through their callbacks and report scale changes back. On a scale change the offset is rescaled
 * so the same time stays under the centre. Player updates come in through setPlayerPosition, which
 * is ignored while a drag or scroll animation is active.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.ParcelUuid
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import app.editor3.TimedEffectRenderer
import app.timeline.DragMode
import app.timeline.FlingListener
import app.timeline.SelectionMode
import app.video.VideoRecordRange
import com.fenriro.sdk.ve.thumbs.ThumbsData
import com.fenriro.sdk.veui.R
import app.model.TimelineEffect as Effect2
import files.doOnClick
import gestures.ScaleDetector
import kotlinx.android.synthetic.main.su_timeline_component.view.*
import app.transitions.TransitionData
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class TimelineContainerView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {
    /**
     * Animates the offset for flings and child-requested scrolls. It is stepped only from
     * dispatchDraw, so each animation depends on the invalidate that starts it.
     */
    private val scroller: Scroller = Scroller(context, DecelerateInterpolator())
    /**
     * False from the start of a Scroller animation until the first frame after it ends. On that
     * frame dispatchDraw sends one final non-busy position report and resets it. setPlayerPosition
     * is also ignored while it is false.
     */
    private var isScrollIdle = true
    var mode: SelectionMode = SelectionMode.MULTI
        set(value) {
            field = value
            val isSingleMode = value == SelectionMode.SINGLE
            timelineSingleTimelineView.isVisible = isSingleMode
            timelineEffectContainerView.isVisible = !isSingleMode
            // Layout is requested because isVisible switches between VISIBLE and GONE, which
            // changes the constraint layout.
            requestLayout()
        }

    /**
     * When false, both touch handlers return true and do nothing else, so children get no events
     * and the gesture is swallowed.
     */
    private var touchEnabled = true

    /**
     * Horizontal scroll offset in pixels, clamped to 0..maxPosition in dispatchDraw and
     * onTouchEvent. Children read it as startOffset and scrollOffset.
     */
    private var currentPosition = 0

    /**
     * Contract for the host. Members with bodies are optional, and their defaults leave effect
     * dragging and effect moving off and the durations at zero until overridden.
     */
    interface ActionCallback {

        fun onMsPerPixelChanged(msPerPixel: Long) {}
        /**
         * Every call here passes userTouch as true. isBusy is true while a drag or animation is
         * still moving and false on the settling report.
         */
        fun onPositionSeeked(msOffset: Long, userTouch: Boolean, isBusy: Boolean)

        /**
         * The pinch detector is fed only when this returns true, so pinch zoom is off otherwise.
         */
        fun isInterceptingTouch(): Boolean

        fun onRangeClick(range: VideoRecordRange) {}
        fun onRangeDragEnd(range: VideoRecordRange) {}

        fun onRangeLifted(range: VideoRecordRange?) {}
        fun onAddVideoClicked() {}

        fun onTransitionClick(transitionData: TransitionData) {}

        fun onEffectSelected(effect: Effect2?) {}
        fun canMoveEffect(effect: Effect2): Boolean = false
        fun canMoveEffect(): Boolean = false
        fun onEffectDragged(effect: Effect2): Effect2? = null
        fun onEffectDropped(effect: Effect2) {}

        /**
         * A null result is shown as an empty label.
         */
        fun formatDuration(durationMs: Long): String?
        fun onDragStarted(dragMode: DragMode)
        fun onEffectDragStateChanged(dragging: Boolean) {}
        fun onThumbParamsChanged(thumbParams: TimelineVideoContainerView.ThumbParams)
        /**
         * Used as the video track length and, together with the player position, to size the time
         * label.
         */
        val totalDurationMs: Long
            get() = 0L
        val effectDurationMs: Long
            get() = 0L
        /**
         * Passed on to the video container, which sees 1.25 instead when no host is attached.
         */
        val aspectRatio: Float
        val isEffectDragEnabled: Boolean
            get() = false
    }

    /**
     * Time in milliseconds shown by the time label. notifyPositionChanged moves it only when the
     * new time differs by more than 100 ms, while setPlayerPosition sets it exactly.
     */
    private var playerPosition = 0L

    var actionCallback: ActionCallback? = null

    /**
     * Last x seen by either touch handler, used as the base for the next ACTION_MOVE delta.
     */
    private var lastTouchX = 0f
    /**
     * x of ACTION_DOWN, used to detect a drag once the finger has moved more than 10 px from it.
     */
    private var downX = 0f
    private var isDragging = false
    /**
     * Set while the scale detector is active, so the pointer-up that ends a two-finger pinch can
     * reset lastTouchX rather than cause a jump.
     */
    private var isPinching = false
    private lateinit var gestureDetector: GestureDetector

    /**
     * Each new value sends the host the view width divided by that value, rounded. With a width of
     * 1080 and a value of 0.5, onMsPerPixelChanged receives 2160.
     */
    private val timelineTimeMsDelegate = object :
        ObservableProperty<Double>(0.0) {
        override fun afterChange(property: KProperty<*>, oldValue: Double, newValue: Double) {
            actionCallback?.onMsPerPixelChanged((this@TimelineContainerView.width / newValue).roundToLong())
        }
    }

    /**
     * Multiplying milliseconds by this value gives pixels, and dividing pixels by it gives
     * milliseconds. It starts at 0.0, which notifyPositionChanged and onScaleChanged treat as not
     * yet known.
     */
    private var timeMsPerPixel by timelineTimeMsDelegate


    companion object {
        /**
         * Bounds the scale factor sent to the video container during a pinch, not timeMsPerPixel
         * itself.
         */
        private val timeMsPerPixelRange = 0.1f..5f
    }


    private fun getDurationText(durationMs: Long): String {
        return actionCallback?.formatDuration(durationMs) ?: ""
    }

    /**
     * With timeMsPerPixel at 0.5, 4000 ms becomes 2000 px.
     */
    private fun positionToPixels(msecs: Int): Int {
        return (msecs * timeMsPerPixel).roundToInt()
    }

    /**
     * Largest scroll offset in pixels, taken from the video container's image area. The effect and
     * single views also receive it as their maxScrollOffset.
     */
    private val maxPosition
        get() = timelineVideoContainerView.imageAreaRange


    /**
     * Half the view width, set in onSizeChanged. The video and effect children receive it as
     * startPosition.
     */
    private var centerX = 0

    private val scaleDetector = ScaleDetector(object : ScaleDetector.ScaleListener {

        // The video container is asked to rescale before the first factor arrives, and the host is
        // told that a SCALE drag has begun.
        override fun onStart() {
            timelineVideoContainerView.requestRescale()
            actionCallback?.onDragStarted(DragMode.SCALE)
        }

        // Keeping the reached scale as the base makes the next pinch continue from it rather than
        // from 1.
        override fun onEnd() {
            baseScale = currentScale
            timelineVideoContainerView.notifyThumbParams()
        }

        private var baseScale = 1f
        private var lastFactor = 1f
        private var currentScale = 1f
        // The factor is cumulative since the gesture began, and changes of 0.005 or less from the
        // last applied factor are dropped. With a base of 2, a factor of 1.5 gives 3; with a base
        // of 4, a factor of 2 gives 8, which is clamped to 5.
        override fun onScale(factor: Float) {
            if (abs(factor - lastFactor) > 0.005) {
                currentScale =
                    (baseScale * factor).coerceIn(timeMsPerPixelRange)
                timelineVideoContainerView.setScale(currentScale)
                lastFactor = factor
            }
        }
    })


    private fun setupGestureDetector() {
        // The velocity is negated so a finger flung left moves the timeline forward, and it is
        // scaled by the attribute aspect ratio. The fling stays within 0..maxPosition
        // horizontally.
        val flingListener = object : FlingListener {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent?,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                scroller.fling(
                    currentPosition, 0, -(velocityX * aspectRatio).roundToInt(), 0, 0,
                    maxPosition, 0, 10
                )

                // Marks the animation so dispatchDraw sends the settling report once it stops.
                isScrollIdle = false

                invalidateTimeline()
                return true
            }
        }
        gestureDetector = GestureDetector(context, flingListener)
    }


    /**
     * Read from the ve_aspect_ratio attribute, 1.3 by default, and used here only to scale fling
     * velocity.
     */
    private val aspectRatio: Float

    /**
     * Read from ve_supports_gallery. When it is false, the add-video button stays hidden whatever
     * setSupportsGallery receives.
     */
    private val supportsGallery: Boolean
    private fun setupChildCallbacks() {


        timelineVideoContainerView.actionCallback = object :
            TimelineVideoContainerView.ActionCallback {
            // Holds fractional pixels left over from earlier scale changes, carried into the next
            // one so rounding does not make the offset drift.
            private var scrollRemainder = 0.0

            override fun onScrolled(newPosition: Int) {
                scroller.forceFinished(true)

                // startScroll takes a distance, so the value is animated as an offset from
                // currentPosition, not as an absolute target.
                scroller.startScroll(startOffset, 0, newPosition, 0)
                this@TimelineContainerView.isScrollIdle = false
                this@TimelineContainerView.invalidate()
            }

            override fun onDragStart() {
                actionCallback?.onDragStarted(DragMode.VIDEO_DRAG)
            }

            override fun onScaleChanged(newMsPerPixel: Double) {
                // Keep the scroll offset anchored while the scale changes, carrying the fractional part over
                var diff = 0
                // With an offset of 200 at 0.5 and a new value of 0.6, the shift is 200 × 0.2 =
                // 40, so the offset becomes 240 and the time under it stays 400 ms. A result of
                // 40.7 adds 40 and keeps 0.7 for later. While the old value is 0.0, the offset is
                // not shifted.
                if (timeMsPerPixel != 0.0) {
                    val newScroll =
                        scrollRemainder + startOffset * ((newMsPerPixel / timeMsPerPixel) - 1)
                    diff = newScroll.toInt()
                    scrollRemainder = newScroll - diff
                }

                // The effect container gets the same value so both tracks share one scale.
                timeMsPerPixel = newMsPerPixel
                timelineEffectContainerView.timeMsPerPixel = newMsPerPixel
                currentPosition += diff
                invalidate()
            }

            override val startOffset: Int get() = currentPosition

            override fun onTransitionClick(transitionData: TransitionData) {
                actionCallback?.onTransitionClick(transitionData)
            }

            override fun formatTime(timeMs: Long): String {
                return actionCallback?.formatDuration(timeMs) ?: ""
            }

            override fun onRangeClick(selectedRange: VideoRecordRange) {
                actionCallback?.onRangeClick(selectedRange)
            }

            override fun onRangeDragEnd(range: VideoRecordRange) {
                actionCallback?.onRangeDragEnd(range)
            }

            override fun onRangeLifted(range: VideoRecordRange?) {
                actionCallback?.onRangeLifted(range)
            }

            override fun onThumbParamsChanged(thumbParams: TimelineVideoContainerView.ThumbParams) {
                actionCallback?.onThumbParamsChanged(thumbParams)
            }

            override val startPosition: Int get() = centerX

            override val videoDurationMs: Long get() = actionCallback?.totalDurationMs ?: 0

            override val aspectRatio: Float
                get() = actionCallback?.aspectRatio ?: 1.25f

        }

        timelineEffectContainerView.actionCallback = object :
            TimelineEffectsContainerView.TimelineActionCallback {
            override fun onScrollOffsetChanged(newScrollOffset: Int) {
                scroller.forceFinished(true)
                // As with the video track, the value is a distance from the current offset.
                scroller.startScroll(scrollOffset, 0, newScrollOffset, 0)
                isScrollIdle = false

                invalidate()
            }


            override val scrollOffset: Int get() = currentPosition

            override fun onDragStarted() {
                actionCallback?.onDragStarted(DragMode.EFFECT_DRAG)
            }

            override val isDragEnabled: Boolean
                get() = actionCallback?.isEffectDragEnabled ?: false

            override fun onEdgeReached(reached: Boolean) {
                actionCallback?.onEffectDragStateChanged(reached)
            }

            override val maxScrollOffset: Int get() = maxPosition

            override fun onEffectSelected(effect: Effect2?) {
                actionCallback?.onEffectSelected(effect)
            }

            override val timelineDurationMs: Long
                get() = actionCallback?.effectDurationMs ?: 0L

            override val startPosition: Int get() = centerX
            // Returns the host's argument-less canMoveEffect, or false when there is no host.
            override fun hasPointers(): Boolean {
                return actionCallback?.canMoveEffect() ?: false
            }

            // isInvisible hides the indicators without releasing their layout space, so the tracks
            // keep their positions.
            override fun onEdgeStateChanged(isAvailableTop: Boolean, isAvailableBottom: Boolean) {
                timelineEffectContainerTopIncrementIndicatorView.isInvisible = !isAvailableTop
                timelineEffectContainerBottomIncrementIndicatorView.isInvisible = !isAvailableBottom
            }

            override fun canMoveEffect(effect: Effect2): Boolean {
                return actionCallback?.canMoveEffect(effect) ?: false
            }

            override fun onEffectDragged(effect: Effect2): Effect2? {
                return actionCallback?.onEffectDragged(effect)
            }

            override fun onScrollAvailabilityChanged(
                isAvailableTop: Boolean,
                isAvailableBottom: Boolean
            ) {
                timelineEffectContainerTopShadowView.isInvisible = !isAvailableTop
                timelineEffectContainerBottomShadowView.isInvisible = !isAvailableBottom
            }

            override fun onEffectDropped(effect: Effect2) {
                actionCallback?.onEffectDropped(effect)
            }
        }
        timelineSingleTimelineView.actionCallback = object : TimelineSingleView.SingleActionCallback {
            override val maxScrollOffset: Int get() = maxPosition

            override val scrollOffset: Int
                get() {
                    return currentPosition
                }
        }

        timelineAddVideo.apply {
            // Visibility comes only from the attribute here, and setSupportsGallery can hide the
            // button later.
            isVisible = supportsGallery
            doOnClick {
                actionCallback?.onAddVideoClicked()
            }
        }

        // Tapping the bottom strip tells the host that no range is lifted.
        timelineContainerBottomTouchLine.doOnClick {
            actionCallback?.onRangeLifted(null)
        }
    }

    private val timelineMargin: Int

    init {
        timelineMargin =
            context.resources.getDimensionPixelSize(R.dimen.t_timeline_margin)
        // Forced left-to-right so offsets and the volume badge x grow rightwards in every locale.
        layoutDirection = View.LAYOUT_DIRECTION_LTR

        // Inflation must come before setupChildCallbacks, which reaches into the inflated
        // children.
        inflate(context, R.layout.su_timeline_component, this)
        val styledAttributes = context.obtainStyledAttributes(attr, R.styleable.TimelineContainerView)
        aspectRatio = styledAttributes.getFloat(R.styleable.TimelineContainerView_ve_aspect_ratio, 1.3f)

        supportsGallery = styledAttributes.getBoolean(R.styleable.TimelineContainerView_ve_supports_gallery, false)

        // aspectRatio and supportsGallery are read before recycling, and setupChildCallbacks needs
        // supportsGallery.
        styledAttributes.recycle()

        setupChildCallbacks()
        setupGestureDetector()

    }


    private fun invalidateTimeline() {
        invalidate()
    }

    private fun notifyPositionChanged(userTouch: Boolean, isBusy: Boolean) {
        // A zero scale would make the division infinite, so nothing is reported until a scale has
        // arrived.
        if (timeMsPerPixel == 0.0) return
        // An offset of 300 at 0.5 gives 600 ms. If playerPosition is 550, the 50 ms gap leaves the
        // label unchanged, but the host still receives 600.
        val timeMs = (currentPosition / timeMsPerPixel).roundToLong()
        if ((timeMs - playerPosition).absoluteValue > 100) {
            playerPosition = timeMs
        }

        // This invalidate keeps dispatchDraw running every frame, which steps the Scroller until
        // it finishes.
        invalidateTimeline()

        actionCallback?.onPositionSeeked(timeMs, userTouch, isBusy)
    }

    private fun updateVolumeViewPosition() {
        // Keeps the badge moving with the content. With centerX 540, an offset of 100 and a margin
        // of 16, it is placed at x 456.
        videoVolumeView.x = (centerX - currentPosition + timelineMargin).toFloat()
    }

    private fun updateTimeLabelWidth() {
        // Measures the longest duration the label may show and makes it 1.5 times that wide, so
        // later text changes do not resize it.
        timelineCurrentPos.text = getDurationText(max(actionCallback?.totalDurationMs ?: 0L, playerPosition))
        timelineCurrentPos.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        val layoutParams = timelineCurrentPos.layoutParams
        layoutParams.width = (timelineCurrentPos.measuredWidth * 1.5f).roundToInt()
        timelineCurrentPos.layoutParams = layoutParams
    }


    override fun dispatchDraw(canvas: Canvas) {
        // While the Scroller runs, each frame takes its x, clamps it to 0..maxPosition and reports
        // a busy position. The first frame after it stops reports once more as settled.
        if (scroller.computeScrollOffset()) {
            currentPosition = min(max(scroller.currX, 0), maxPosition)

            notifyPositionChanged(true, true)
        } else if (!this.isScrollIdle) {
            isScrollIdle = true

            notifyPositionChanged(true, false)
        }


        timelineVideoContainerView.invalidate()

        // The label shows playerPosition, which moves in steps of more than 100 ms while
        // scrolling.
        timelineCurrentPos.text = getDurationText(playerPosition)
        when (mode) {
            SelectionMode.SINGLE -> timelineSingleTimelineView.invalidate()
            SelectionMode.MULTI -> timelineEffectContainerView.invalidate()
            else -> ""
        }

        updateVolumeViewPosition()

        super.dispatchDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Always consume the event so the container keeps receiving the rest of the gesture
        super.dispatchTouchEvent(ev)
        return true
    }


    /**
     * Passes straight through to the video container and keeps no state here.
     */
    var shouldSetThumbsParamsDirectly: Boolean
        get() = timelineVideoContainerView.shouldSetThumbsParamsDirectly
        set(value) {
            timelineVideoContainerView.shouldSetThumbsParamsDirectly = value
        }


    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // With touch disabled, every event is intercepted and then dropped by onTouchEvent.
        if (!touchEnabled) return true

        // Pinching takes priority: once scaling starts, this view takes the gesture from its
        // children.
        if (actionCallback?.isInterceptingTouch() == true) {
            scaleDetector.onTouch(ev)
        }
        if (scaleDetector.isScaling) {
            return true
        }

        var result = false

        // The effect tracks get the first claim, then the video track. Each is asked to intercept
        // and, failing that, to handle the event. Only when neither claims it does this view track
        // a horizontal drag.
        val isEffectsTouched = timelineEffectContainerView.onInterceptTouchEvent(ev)

        if (!isEffectsTouched && !timelineEffectContainerView.onTouchEvent(ev)) {

            val isVideoTouched = timelineVideoContainerView.onInterceptTouchEvent(ev)

            if (!isVideoTouched && !timelineVideoContainerView.onTouchEvent(ev)) {

                // Updated on every unclaimed event, so onTouchEvent measures its first move from
                // here.
                lastTouchX = ev.x
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // A new touch stops any running fling.
                        scroller.forceFinished(true)
                        isDragging = false
                        downX = ev.x
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Once the finger is more than 10 px from the down point, the gesture
                        // becomes a timeline drag and is taken from the children.
                        if ((ev.x - downX).absoluteValue > 10f) {
                            isDragging = true
                            result = true
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        if (isDragging) {
                            isDragging = false
                            result = true
                        }
                    }
                }
            }
        }

        return result
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!touchEnabled) return true

        if (actionCallback?.isInterceptingTouch() == true) {
            scaleDetector.onTouch(ev)
        }
        if (scaleDetector.isScaling) {
            isPinching = true
            return true
        }

        // When one of two fingers lifts after a pinch, the remaining pointer is at index
        // (actionIndex + 1) % 2. Using its x prevents a jump on the next move.
        if (isPinching && ev.actionMasked == MotionEvent.ACTION_POINTER_UP && ev.pointerCount == 2) {
            isPinching = false
            lastTouchX = ev.getX((ev.actionIndex + 1) % 2);
            return true
        }

        // Fed every event so a fling is detected on release.
        gestureDetector.onTouchEvent(ev)

        // Down and move report a busy position, and up reports a settled one.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                notifyPositionChanged(true, true)
            }

            MotionEvent.ACTION_UP -> {
                isDragging = false

                notifyPositionChanged(true, false)
            }

            MotionEvent.ACTION_MOVE -> {
                isDragging = true
                val deltaX = ev.x - lastTouchX
                // A finger moving left gives a negative deltaX and a growing offset. Moving from x
                // 300 to 280 raises the offset by 20, clamped to 0..maxPosition.
                currentPosition = min(max(currentPosition - deltaX.roundToInt(), 0), maxPosition)
                notifyPositionChanged(true, true)
            }
        }
        lastTouchX = ev.x
        // True once a move has happened and false after ACTION_UP.
        return isDragging
    }

    fun setThumbsMeta(thumbsMeta: ThumbsData.ThumbsMeta) {
        timelineVideoContainerView.setThumbsMeta(thumbsMeta)
        // The label width depends on the total duration, so it is resized whenever the thumb
        // metadata changes.
        updateTimeLabelWidth()
    }

    fun setThumbs(thumbs: Map<ParcelUuid, List<Bitmap>>) {
        timelineVideoContainerView.setThumbs(thumbs)
    }

    fun setMaxVisibleTimelineCount(count: Int) {
        timelineEffectContainerView.setMaxVisibleTimelineCount(count)
    }

    fun setRangesAndTransitions(
        ranges: List<VideoRecordRange>,
        transitions: List<TransitionData> = emptyList()
    ) {
        timelineVideoContainerView.setRanges(ranges, transitions)
    }

    fun setSupportsGallery(supportsGallery: Boolean) {
        // The button is shown only when both the attribute and the argument allow it.
        timelineAddVideo.isVisible = this.supportsGallery && supportsGallery
    }

    fun setPlayerPosition(position: Long) {
        // Player updates are dropped while the user drags this view or the video track, or while a
        // Scroller animation runs, so an incoming position cannot move the offset during the
        // gesture.
        if (!isDragging && isScrollIdle && !timelineVideoContainerView.isDragging()) {
            // Only the upper bound is applied to the converted pixel offset.
            currentPosition = positionToPixels(position.toInt()).coerceAtMost(maxPosition)
            playerPosition = position
            invalidateTimeline()
        }
    }

    fun setEffectsInfo2(effectsInfo: List<Effect2>) {
        timelineEffectContainerView.setEffectsInfo(effectsInfo)
    }

    fun setSelectedRange(range: VideoRecordRange?) {
        timelineVideoContainerView.setSelectedRange(range)
    }

    fun setEnabledTouch(isTouchEnabled: Boolean) {
        this.touchEnabled = isTouchEnabled
    }

    fun setVideoThumbsEnabled(enabled: Boolean) {
        timelineVideoContainerView.setTransitionsEnabled(enabled)
    }

    fun setSelectedEffect(effect: Effect2?) {
        timelineEffectContainerView.setSelectedEffect(effect)
    }

    fun setDurationLabel(timeMs: Long) {
        time.text = getDurationText(timeMs)
    }

    fun setTimelineViewProvider(timedEffectRenderer: TimedEffectRenderer) {
        timelineEffectContainerView.setTimelineViewProvider(timedEffectRenderer)
    }

    fun setTimelineCount(timelineCount: Int) {
        timelineEffectContainerView.setTimelineCount(timelineCount)
    }

    fun setVideoVolumeString(volume: String) {
        videoVolumeView.setVolumeText(volume)
    }

    fun setVideoVolumeVisible(isVisible: Boolean) {
        videoVolumeView.isVisible = isVisible
    }

    fun setAddVideoActivated(activated: Boolean) {
        timelineAddVideo.isActivated = activated
    }

    fun startSingleAnimation() {
        timelineSingleTimelineView.startAnimation()
    }

    fun setSingleStart(startTime: Int) {
        // The start time in milliseconds is converted to pixels at the current scale, as is the
        // end time below.
        timelineSingleTimelineView.setStart(positionToPixels(startTime))
    }

    fun setSingleEnd(endTime: Int) {
        timelineSingleTimelineView.setEnd(positionToPixels(endTime))
    }
}
