package app.timeline

import android.view.GestureDetector
import android.view.MotionEvent

/** A gesture listener that only reacts to flings; every other gesture is left unhandled. */
interface FlingListener : GestureDetector.OnGestureListener {
    override fun onDown(e: MotionEvent): Boolean = true
    override fun onShowPress(e: MotionEvent) {}
    override fun onSingleTapUp(e: MotionEvent): Boolean = false
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean = false
    override fun onLongPress(e: MotionEvent) {}
}
