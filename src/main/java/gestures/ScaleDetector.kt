/*
 * Starts a pinch when a second finger lands with a non-zero span, reports each move's span against
 * that start span, and ends the pinch when any finger lifts or the gesture is cancelled; isScaling
 * tells callers whether a pinch is active.
 */
package gestures

import android.view.MotionEvent
import kotlin.math.hypot

/**
 * Two-finger pinch detector. onScale receives the ratio of the current finger distance to the
 * distance when the pinch started.
 */
class ScaleDetector(private val listener: ScaleListener) {

    interface ScaleListener {
        fun onStart()
        fun onEnd()
        fun onScale(factor: Float)
    }

    var isScaling = false
        private set
    private var startSpan = 0f

    fun onTouch(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> if (ev.pointerCount == 2) {
                startSpan = span(ev)
                // A zero start span would divide every later ratio by zero, so no pinch starts
                // then.
                if (startSpan > 0f) {
                    isScaling = true
                    listener.onStart()
                }
            }
            MotionEvent.ACTION_MOVE -> if (isScaling && ev.pointerCount >= 2) {
                listener.onScale(span(ev) / startSpan)
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (isScaling) {
                isScaling = false
                listener.onEnd()
            }
        }
    }

    private fun span(ev: MotionEvent): Float = hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1))
}
