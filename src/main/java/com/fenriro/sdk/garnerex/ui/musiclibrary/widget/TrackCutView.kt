/*
 * A horizontally scrollable waveform strip for choosing a segment of a track. onMeasure sizes the
 * view from the sample count, and onLayout derives minValue, maxDuration, visibleCount and
 * scrollRange from startValue and endValue. Touch is handled only when scrollRange is positive.
 * Drags, flings and the scroller move scrollX, which scrollToTime maps linearly onto
 * 0..(maxDuration - minValue); moves are reported through onScrollTimeChanged and settled
 * positions through onTimeChanged. onDraw draws the visible bars, then a rounded background, then
 * a highlight of the bars that runs from the left cutter to the playback fraction.
 */
package com.fenriro.sdk.garnerex.ui.musiclibrary.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import androidx.core.content.ContextCompat
import garnerex.R
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class TrackCutView(
	context: Context,
	attributeSet: AttributeSet?
) : View(context, attributeSet) {

	private val scroller = OverScroller(context)

	/**
	 * Margin on each side of the bars; doubleCutterWidth covers both sides.
	 */
	private val cutterWidth = resources.getDimension(R.dimen.track_cut_cutter_width)
	private val doubleCutterWidth = cutterWidth * 2

	private val minRadius = resources.getDimension(R.dimen.track_cut_min_radius)
	private val maxRadius = resources.getDimension(R.dimen.track_cut_max_radius)

	private val barWidth = resources.getDimension(R.dimen.track_cut_bar_width)
	private val barSpacing = resources.getDimension(R.dimen.track_cut_bar_spacing)
	private val verticalPadding = resources.getDimension(R.dimen.track_cut_vertical_padding)

	private val barMaxHeight = resources.getDimension(R.dimen.track_cut_bar_max_height)
	private val barMinHeight = resources.getDimension(R.dimen.track_cut_bar_min_height)

	/**
	 * Holds the x and y radii for all four corners, as addRoundRect expects; bars use the max
	 * radius and the background uses the min radius.
	 */
	private val topRadii = FloatArray(8) { maxRadius }
	private val bottomRadii = FloatArray(8) { minRadius }

	/**
	 * Raw magnitudes; drawBars divides each by the largest value, so the loudest sample reaches
	 * full bar height.
	 */
	private var soundWave = emptyList<Float>()
	/**
	 * The share of the inner width, between the two cutters, that drawSelection highlights.
	 */
	private var playbackFraction = 0F
	/**
	 * The largest allowed scrollX; a value of 0 turns off touch scrolling in onTouchEvent.
	 */
	private var scrollRange = 0
	private var visibleCount = 0

	/**
	 * True during a drag; a fling clears it so that ACTION_UP does not dispatch a position before
	 * the scroller settles.
	 */
	private var isScrolling = false

	private val waveColor = ContextCompat.getColor(context, R.color.track_cut_wave)
	private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = waveColor
		style = Paint.Style.FILL
	}

	private val backgroundColor = ContextCompat.getColor(context, R.color.track_cut_background)
	private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = backgroundColor
		style = Paint.Style.FILL
	}

	private val highlightColor = ContextCompat.getColor(context, R.color.track_cut_highlight)
	private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = highlightColor
		style = Paint.Style.FILL
	}

	/**
	 * CLEAR erases pixels, and drawSelection applies it only inside its saved layer.
	 */
	private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
	}

	private val gestureDetector = GestureDetector(context, GestureListener())
	private var timeChangeListener: TimeChangeListener? = null
	private var layoutListener: LayoutListener? = null
	/**
	 * onLayout orders startValue and endValue into minValue and maxDuration.
	 */
	private var startValue = 0L
	private var endValue = 0L
	private var minValue = 0L
	private var maxDuration = 0L
	/**
	 * The last dispatched time, used by setPlaybackPosition as the base for playbackFraction.
	 */
	private var playbackPosition = 0L

	interface TimeChangeListener {

		fun onTimeChanged(position: Long, duration: Long)

		fun onScrollTimeChanged(position: Long)
	}

	interface LayoutListener {

		fun onLayoutChanged(visibleCount: Int)
	}

	private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

		override fun onDown(e: MotionEvent): Boolean {
			// Touching during a fling stops it and commits the stopping point as the playback
			// position.
			if (!scroller.isFinished) {
				scroller.forceFinished(true)
				postInvalidateOnAnimation()
				dispatchPlaybackPosition(scrollX)
			}
			if (isScrolling) {
				timeChangeListener?.onScrollTimeChanged(scrollToTime(scrollX))
			}
			return true
		}

		override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
			// distanceX is the previous x minus the current x; the sum is clamped to
			// 0..scrollRange, so scrollX 10 with distanceX -25 gives -15, which becomes 0.
			val newScrollX = (scrollX + distanceX).roundToInt()
				.let { if (it > 0) it else 0 }
				.let { if (it <= scrollRange) it else scrollRange }
			scrollTo(newScrollX, 0)
			timeChangeListener?.onScrollTimeChanged(scrollToTime(newScrollX))
			isScrolling = true
			return true
		}

		override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
			scroller.forceFinished(true)
			// The velocity is negated so that a rightward fling lowers scrollX; the fling is
			// bounded to 0..scrollRange.
			scroller.fling(scrollX, 0, -velocityX.toInt(), 0, 0, scrollRange, 0, 0)
			isScrolling = false
			return true
		}
	}

	/**
	 * With maxDuration 60000, minValue 20000, scrollRange 400 and scrollX 100, the result is 40000
	 * × 0.25 = 10000.
	 */
	private fun scrollToTime(scrollX: Int): Long = (maxDuration - minValue)
			.toFloat()
			.times(scrollX.toFloat() / scrollRange)
			.toLong()

	/**
	 * Returns the inset from each end of a full-height bar: percents 1 gives 0, and with max 40
	 * and min 10, percents 0.5 gives (30 − 15) / 2 = 7.5.
	 */
	private fun getBarOffset(percents: Float): Float {
		val barHeight = barMaxHeight - barMinHeight
		return (barHeight - (percents * barHeight)) / 2
	}

	private fun drawSelection(path: Path, canvas: Canvas) {
		// The layer confines the clearPaint erasing to the highlight, so the wave and background
		// drawn earlier stay intact.
		canvas.saveLayer(RectF(
				scrollX.toFloat(),
				0F,
				scrollX.toFloat() + canvas.width,
				canvas.height.toFloat()
		), highlightPaint)
		canvas.drawPath(path, highlightPaint)
		canvas.drawRect(scrollX.toFloat(), 0F, scrollX + cutterWidth, canvas.height.toFloat(), clearPaint)
		// Erases from the playback point rightward, leaving highlight only between the left cutter
		// and playbackFraction of the inner width.
		canvas.drawRect(
				scrollX + cutterWidth + (playbackFraction * (canvas.width - doubleCutterWidth)),
				0F,
				scrollX + cutterWidth + canvas.width,
				canvas.height.toFloat(),
				clearPaint
		)
		canvas.restore()
	}

	private fun drawBackground(canvas: Canvas) {
		val path = Path().apply {
			addRoundRect(
					scrollX + cutterWidth,
					0F,
					scrollX + canvas.width - cutterWidth,
					canvas.height.toFloat(),
					bottomRadii,
					Path.Direction.CW
			)
		}
		canvas.drawPath(path, backgroundPaint)
	}

	private fun drawBars(canvas: Canvas) {
		val path = Path()
		val bottom = verticalPadding + barMaxHeight
		val barOffset = barWidth + barSpacing
		// Counts the bars that fit across the view width plus both cutters, rounded up; endIndex
		// is then capped at the sample count.
		val barCount = ceil((canvas.width + doubleCutterWidth) / barOffset).toInt()
		val startIndex = ((scrollX - cutterWidth) / barOffset).toInt().let { if (it > 0) it else 0 }
		val endIndex = (barCount + startIndex).let { if (it <= soundWave.size) it else soundWave.size }
		var left = startIndex * barOffset + cutterWidth
		if (startIndex > 0) {
			left -= barSpacing
		}
		var right = left + barWidth
		// With an empty wave, nothing is drawn, not even the background.
		val maxMagnitude = soundWave.maxOrNull() ?: return
		for (i in startIndex until endIndex) {
			val magnitude = soundWave[i] / maxMagnitude
			val barVerticalOffset = getBarOffset(magnitude)
			// The inset is taken from both the top and the bottom, so each bar is centred in the
			// max-height band.
			path.addRoundRect(left, verticalPadding + barVerticalOffset, right, bottom - barVerticalOffset, topRadii, Path.Direction.CW)
			left = right + barSpacing
			right = left + barWidth
		}
		canvas.drawPath(path, wavePaint)
		drawBackground(canvas)
		drawSelection(path, canvas)
	}

	private fun dispatchPlaybackPosition(scrollX: Int) {
		val position = scrollToTime(scrollX)
		playbackPosition = position
		// minValue is passed as the duration argument.
		timeChangeListener?.onTimeChanged(position, minValue)
	}

	override fun computeScroll() {
		// This runs each frame while the scroller moves; every frame reports a scroll time, and
		// the frame where the scroller finishes commits the playback position.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.currX, 0)
			timeChangeListener?.onScrollTimeChanged(scrollToTime(scroller.currX))
			if (scroller.isFinished) {
				dispatchPlaybackPosition(scroller.currX)
			}
			postInvalidateOnAnimation()
		}
	}

	override fun onDraw(canvas: Canvas?) {
		super.onDraw(canvas)
		if (canvas != null) {
			drawBars(canvas)
		}
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)
		minValue = min(startValue, endValue)
		maxDuration = max(startValue, endValue)
		val barOffset = barWidth + barSpacing
		// With 50 bars fitting between the cutters, startValue 90000 and endValue 30000,
		// visibleCount becomes 150, and scrollRange is that bar span plus the cutters minus the
		// view width.
		if (startValue > endValue) {
			val totalCount = ((width - doubleCutterWidth) / barOffset).toInt()
			visibleCount = (totalCount * startValue / endValue).toInt()
			scrollRange = (barOffset * visibleCount - barSpacing + doubleCutterWidth - getWidth()).toInt()
		} else {
			visibleCount = ((width - doubleCutterWidth) / barOffset).toInt()
			scrollRange = 0
		}
		layoutListener?.onLayoutChanged(visibleCount)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// The width ignores widthMeasureSpec: 100 samples with a bar width of 4, spacing of 2 and
		// cutter of 8 give 600 − 2 + 16 = 614.
		val width = (soundWave.size * (barWidth + barSpacing) - barSpacing + doubleCutterWidth).toInt()
		val height = MeasureSpec.getSize(heightMeasureSpec)
		setMeasuredDimension(width, height)
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(event: MotionEvent): Boolean {
		// Stops the parent from taking over the gesture, even while scrolling is disabled.
		parent.requestDisallowInterceptTouchEvent(true)
		if (scrollRange > 0) {
			gestureDetector.onTouchEvent(event)
			// Lifting the finger after a drag commits the position; after a fling, computeScroll
			// does this instead.
			if (event.action == MotionEvent.ACTION_UP && isScrolling) {
				dispatchPlaybackPosition(scrollX)
				isScrolling = false
			}
		}
		return true
	}

	fun setLayoutListener(listener: LayoutListener) {
		this.layoutListener = listener
	}

	fun setPlaybackPosition(position: Long) {
		// While minValue is 0, the call is ignored. With minValue 30000 and a position 7500 past
		// playbackPosition, the fraction becomes 0.25.
		if(minValue > 0) {
			playbackFraction = ((position - playbackPosition).toFloat() / minValue.toFloat())
			postInvalidate()
		}
	}

	fun setSoundWave(data: List<Float>) {
		soundWave = data
		invalidate()
		// Reports the current position again, so listeners get a time for the new wave.
		dispatchPlaybackPosition(scrollX)
	}

	fun setTimeChangeListener(listener: TimeChangeListener) {
		this.timeChangeListener = listener
	}
}
