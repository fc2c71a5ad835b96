/*
 * Bridges a View's touch stream to a TouchEventListener. A pointer going down or up is sent alone.
 * Moves and cancels send every pointer the event holds. Each touch is a map from pointer id to
 * that pointer's position.
 */
package app.effects

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import app.effects2.TouchEventListener
import app.params.TouchParams

/**
 * Turns the view's motion events into touches keyed by pointer id for the effect player.
 */
class TouchListener(private val listener: TouchEventListener) : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // actionIndex names the pointer that changed, so only that one is reported.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> listener.onTouchesBegan(touchAt(event, event.actionIndex))
            MotionEvent.ACTION_MOVE -> listener.onTouchesMoved(allTouches(event))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> listener.onTouchesEnded(touchAt(event, event.actionIndex))
            MotionEvent.ACTION_CANCEL -> listener.onTouchesCancelled(allTouches(event))
            else -> return false
        }
        return true
    }

    private fun touchAt(event: MotionEvent, index: Int): HashMap<Long, TouchParams> {
        val id = event.getPointerId(index).toLong()
        return hashMapOf(id to TouchParams(event.getX(index), event.getY(index), id))
    }

    /**
     * All pointers go into one map, and ids within an event are distinct, so putAll never
     * overwrites an entry.
     */
    private fun allTouches(event: MotionEvent): HashMap<Long, TouchParams> =
        HashMap<Long, TouchParams>().apply { for (i in 0 until event.pointerCount) putAll(touchAt(event, i)) }
}
