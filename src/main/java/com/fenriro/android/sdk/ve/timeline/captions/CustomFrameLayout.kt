/*
 * Passes each touch event that reaches its onTouchEvent to an optional listener, then always
 * reports it as consumed.
 */
package com.fenriro.android.sdk.ve.timeline.captions

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.annotation.StyleRes

class CustomFrameLayout @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, @StyleRes defStyle: Int = 0
) : FrameLayout(context, attr, defStyle) {

    private var motionEventListener: ((MotionEvent) -> Unit)? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        motionEventListener?.invoke(event)

        // Returning true even when no listener is set consumes the down event, so the rest of the
        // gesture keeps coming to this view.
        return true
    }

    fun setMotionEventListener(listener: (MotionEvent) -> Unit) {
        this.motionEventListener = listener
    }
}
