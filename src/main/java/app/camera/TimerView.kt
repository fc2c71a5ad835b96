package app.camera

import android.content.Context
import android.view.View
import app.ui.AnimatorCallback

/**
 * The countdown shown over the camera preview before recording starts.
 */
interface TimerView {
    fun setAnimatorListener(listener: AnimatorCallback)
    fun start(state: TimerEntry)
    fun pause()
    fun cancel()
    fun getView(context: Context): View
}

typealias Overlay = TimerView
