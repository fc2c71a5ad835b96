/*
 * Draws one semi-transparent white band between the two pixel positions set by setStart and
 * setEnd, each of which redraws the view. The band shifts with the callback's scroll offset, and
 * startAnimation fades its alpha from 0 up to the resting 0x80.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The single selected range of the timeline, drawn in pixels of the timeline scrolled by the
 * container's offset, with the playhead at the middle of the view.
 */
class TimelineSingleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface SingleActionCallback {
        val maxScrollOffset: Int
        val scrollOffset: Int
    }

    var actionCallback: SingleActionCallback? = null

    private val rangePaint = Paint().apply { color = Color.WHITE; alpha = 0x80 }
    private var start = 0
    private var end = 0

    fun setStart(start: Int) {
        this.start = start
        invalidate()
    }

    fun setEnd(end: Int) {
        this.end = end
        invalidate()
    }

    /** Fades the range in. */
    fun startAnimation() {
        ValueAnimator.ofInt(0, 0x80).apply {
            addUpdateListener {
                rangePaint.alpha = it.animatedValue as Int
                invalidate()
            }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        val callback = actionCallback ?: return
        val origin = width / 2f - callback.scrollOffset
        // Positions are clamped to 0..maxScrollOffset before shifting: width 1080, scrollOffset
        // 300 and start 500 put the left edge at 540 - 300 + 500 = 740.
        val left = origin + start.coerceIn(0, callback.maxScrollOffset)
        val right = origin + end.coerceIn(0, callback.maxScrollOffset)
        canvas.drawRect(left, paddingTop.toFloat(), right, (height - paddingBottom).toFloat(), rangePaint)
    }
}
