/*
 * Paints a colored band for each timeline effect, whose start and end are fractions of the view
 * width, mirrored in right-to-left layouts and clipped to a rounded rectangle. Touches are
 * reported to a TouchCallback as the x position divided by the width, and they are always
 * consumed.
 */
package com.fenriro.sdk.veui.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import app.editor3.TimeLineEntryPosition

class TimelineEffectsView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {
    var viewCache = mutableMapOf<Int, View>()

    private val clipRect = Rect()
    private val paint = Paint()
    private var clipPath = Path()

    private var cornerRadius = 0f
    private var effects = ArrayList<TimeLineEntryPosition>()
    private var touchCallback: TouchCallback? = null

    /**
     * Keeps the caller's list itself, so later changes to that list appear on the next redraw.
     */
    fun setEffectsList(effects: ArrayList<TimeLineEntryPosition>) {
        this.effects = effects
        invalidate()
    }

    fun getEffectsList() = effects

    fun setOnTouchCallback(callback: TouchCallback?) {
        touchCallback = callback
    }

    fun getOnTouchCallback() = touchCallback

    override fun onDraw(canvas: Canvas) {
        // The clip path is rebuilt in onSizeChanged and setCornerRadius, using the current
        // corner radius.
        canvas.clipPath(clipPath)

        super.onDraw(canvas)

        for (timelineEntryPosition in effects) {
            paint.color = timelineEntryPosition.colorInt
            // With width 1000, start 0.2 and end 0.5, the band covers 200 to 500 left-to-right,
            // and 500 to 800 right-to-left.
            val (startPos, endPos) = if (layoutDirection == LAYOUT_DIRECTION_LTR) {
                (timelineEntryPosition.startPosition * width).toInt() to (timelineEntryPosition.endPosition * width).toInt()
            } else {
                width - (timelineEntryPosition.endPosition * width).toInt() to width - (timelineEntryPosition.startPosition * width).toInt()
            }
            clipRect.set(
                startPos,
                0,
                endPos,
                height
            )
            canvas.drawRect(clipRect, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateClipPath()
    }

    private fun updateClipPath() {
        clipPath.reset()
        clipPath.addRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            cornerRadius, cornerRadius, Path.Direction.CW
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event is consumed and reaches no callback.
        event ?: return true
        // Not clamped, so a drag past either edge yields values below 0 or above 1.
        val position = event.x / width
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchCallback?.onDown(position)
            }
            MotionEvent.ACTION_UP -> {
                touchCallback?.onUp(position)
            }
            MotionEvent.ACTION_MOVE -> {
                touchCallback?.onMove(position)
            }
            // A cancelled gesture is reported as onUp, so listeners always see an end to the
            // gesture.
            MotionEvent.ACTION_CANCEL -> {
                touchCallback?.onUp(position)
            }
            else -> {
                // The other actions are only logged and reach no callback.
                Log.e("TimelineEffectsView", "wrong motion effect")
            }
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true
    }

    fun setCornerRadius(cornerRadius: Float) {
        this.cornerRadius = cornerRadius
        updateClipPath()
        invalidate()
    }

    interface TouchCallback {
        fun onDown(position: Float)
        fun onMove(position: Float)
        fun onUp(position: Float)
    }
}
