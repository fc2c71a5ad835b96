/*
 * Tracks one touch sequence in the fields below and turns each masked action into listener calls:
 * onStart on the first finger down, move and scale locks when a second finger lands, step scale
 * and rotation while two fingers move, unlocks when one of them lifts, and an optional onSelect
 * then onRelease at the end. onTouchEvent always returns true, so the view keeps getting the whole
 * sequence.
 */
package gesture

import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Turns a view's touches into drag, pinch and twist steps for [Listener]. Move deltas are in the
 * view's own coordinates, with the raw screen point beside them. While two fingers are down the
 * single-finger move and the scale are reported locked; a touch that never leaves
 * [Config.tapSlopPx] ends as a select.
 */
class GestureDetector(private val listener: Listener, private val config: Config = Config()) {

    class Config(val tapSlopPx: Float = 16f)

    interface Listener {
        fun onScale(scale: Float)
        fun onStart()
        fun onMove(dX: Float, dY: Float, rX: Float, rY: Float)
        fun onRotate(degrees: Float)
        fun onRelease()
        fun onSelect()
        fun onScaleLock()
        fun onScaleUnlock()
        fun onMoveLock()
        fun onMoveUnlock()
    }

    /**
     * Local point that move deltas are taken from; set on down and when a pinch ends, never on a
     * move.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * Starts true on down and turns false once the slop is passed or a second finger lands; it
     * decides onSelect and holds back onMove.
     */
    private var isTap = false
    private var inGesture = false
    private var multiTouch = false
    /**
     * Span and angle of the previous two-finger event, so each onScale is a step ratio and each
     * onRotate a step difference.
     */
    private var lastSpan = 0f
    private var lastAngle = 0f

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                downRawX = event.rawX
                downRawY = event.rawY
                isTap = true
                inGesture = true
                listener.onStart()
            }
            // The pointer count already includes the new finger, so only the second finger starts
            // a pinch; a third is ignored.
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                multiTouch = true
                isTap = false
                lastSpan = span(event)
                lastAngle = angle(event)
                listener.onMoveLock()
                listener.onScaleLock()
            }
            MotionEvent.ACTION_MOVE -> {
                if (multiTouch && event.pointerCount >= 2) {
                    val span = span(event)
                    // Example: a span of 100 then 110 reports 1.1; a zero span on either side is
                    // skipped.
                    if (lastSpan > 0f && span > 0f) listener.onScale(span / lastSpan)
                    val angle = angle(event)
                    listener.onRotate(angle - lastAngle)
                    lastSpan = span
                    lastAngle = angle
                } else if (!multiTouch) {
                    if (abs(event.rawX - downRawX) > config.tapSlopPx || abs(event.rawY - downRawY) > config.tapSlopPx) {
                        isTap = false
                    }
                    // The view follows the finger, so its local touch point stays where it went down.
                    if (!isTap) listener.onMove(event.x - lastX, event.y - lastY, event.rawX, event.rawY)
                }
            }
            // At POINTER_UP the lifting finger is still counted and sits at actionIndex, so the
            // other of the two becomes the move origin.
            MotionEvent.ACTION_POINTER_UP -> if (event.pointerCount == 2) {
                multiTouch = false
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(remaining)
                lastY = event.getY(remaining)
                listener.onScaleUnlock()
                listener.onMoveUnlock()
            }
            // inGesture keeps a repeated UP or CANCEL from releasing twice, and a cancel never
            // selects.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (inGesture) {
                inGesture = false
                if (isTap && event.actionMasked == MotionEvent.ACTION_UP) listener.onSelect()
                multiTouch = false
                listener.onRelease()
            }
        }
        return true
    }

    private fun span(event: MotionEvent): Float =
        hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0))

    private fun angle(event: MotionEvent): Float = Math.toDegrees(
        atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble())
    ).toFloat()
}
