package app.timeline

import android.os.Handler
import android.view.MotionEvent
import android.view.View

/**
 * An implementation of [View.OnTouchListener] which handles touch events of the target view
 * only, until [MotionEvent.ACTION_UP] or [MotionEvent.ACTION_CANCEL].
 * While the target view is moved, invokes [ActionCallback.onDragMoved] every 30 ms.
 */
class TouchDragListener(private val actionCallback: ActionCallback) : View.OnTouchListener {
    private var targetView: View? = null
    private var lastEvent: MotionEvent? = null
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so this listener
     * must be created on such a thread.
     */
    private val handler = Handler()

    val hasTargetView get() = targetView != null

    val view: View? get() = targetView

    fun setTargetView(view: View) {
        targetView = view
        actionCallback.onDragStarted(view)
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Events for any other view are not consumed and go on to normal handling.
        if (view !== targetView) {
            return false
        }

        lastEvent?.recycle()
        lastEvent = MotionEvent.obtain(event)

        return when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Clearing first keeps at most one repeater queued. Posting a fresh one reports
                // every move without the 30 ms wait.
                handler.removeCallbacksAndMessages(null)
                handler.post(DragRepeater())
                true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (hasTargetView) {
                    actionCallback.onDragFinished(view, event.rawY)
                }
                // Once the target is cleared, a pending repeater finds no view and stops.
                targetView = null
                true
            }

            else -> hasTargetView
        }
    }

    companion object {
        private const val RESEND_TIMEOUT = 30L
    }

    interface ActionCallback {
        /**
         * An action which represents the beginning of drag event.
         *
         * @param view A view which is drag-moved
         */
        fun onDragStarted(view: View)

        /**
         * An action which represents a drag event in progress.
         *
         * @param view A view which is drag-moved
         * @param x - relative X coordinate
         * @param y - relative Y coordinate
         * @param rawX The original raw X coordinate
         * @param rawY The original raw Y coordinate
         */
        fun onDragMoved(view: View, x: Float, y: Float, rawX: Float, rawY: Float)

        /**
         * An action which represents the action of the end drag action.
         *
         * @param view The view targeted with [TouchDragListener]
         */
        fun onDragFinished(view: View, rawY: Float)
    }

    /**
     * Keeps reporting the last move every RESEND_TIMEOUT ms while no new move arrives, e.g. when
     * the finger holds still.
     */
    private inner class DragRepeater : Runnable {
        override fun run() {
            // Stops repeating once the last event is an up, cancel or other non-move event.
            val repeatEvent = lastEvent?.takeIf {
                it.actionMasked == MotionEvent.ACTION_MOVE
            } ?: return
            val repeatView = view ?: return

            actionCallback.onDragMoved(
                view = repeatView,
                x = repeatEvent.x,
                y = repeatEvent.y,
                rawX = repeatEvent.rawX,
                rawY = repeatEvent.rawY
            )

            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(DragRepeater(), RESEND_TIMEOUT)
        }
    }
}
