/*
 * Wraps a CounterAnimationView as the camera timer view. getView creates it lazily with a themed
 * context and a centered square size. Listener, start and cancel calls reach the widget only after
 * getView has created it; before that they do nothing.
 */
package app.ui.overlay

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import app.camera.TimerEntry
import app.camera.TimerView
import app.draft.R
import app.ui.AnimatorCallback
import app.ui.CounterAnimationView
import files.resolveIcon

class TimerOverlay : app.camera.TimerView {

    private var timerView: CounterAnimationView? = null

    private fun createTimerView(context: Context): CounterAnimationView {
        val themeContext = ContextThemeWrapper(context, resolveIcon(context, R.style.timer_theme))
        return CounterAnimationView(themeContext).apply {
            val size = context.resources.getDimensionPixelSize(R.dimen.timer_view_size)
            layoutParams =
                FrameLayout.LayoutParams(size, size).apply { gravity = Gravity.CENTER }
            timerView = this
        }
    }


    override fun setAnimatorListener(listener: app.ui.AnimatorCallback) {
        timerView?.setAnimatorListener(listener)
    }


    /**
     * Останавливает таймер записи.
     */
    override fun cancel() {
        // Cancels only while the widget reports that it is animating; otherwise the call does
        // nothing.
        if (isRunning()) {
            timerView?.cancelAnimation()
        }
    }

    override fun start(state: TimerEntry) {
        // Durations above 10 000 ms throw IllegalArgumentException, so 15 000 fails, while the 3,
        // 5 and 10 second options pass.
        require(state.durationMs <= 10_000) { "timer duration > 10 sec" }
        timerView?.startAnimation(state.durationMs, true)
    }

    override fun pause() {
    }

    fun isRunning(): Boolean {
        // With no widget created yet, the timer counts as not running.
        return timerView?.isAnimating ?: false
    }

    override fun getView(context: Context): CounterAnimationView {
        return timerView ?: createTimerView(context)
    }

    companion object
}
