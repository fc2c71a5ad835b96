/*
 * Supplies a lazily built, cached countdown spinner for async loading. createView builds the view
 * once and returns that same view on later calls. prepare, start and cancel act on that view and
 * do nothing until it exists.
 */
package app.timeline2

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import app.editor5.R.dimen as DimenRes
import editor.R.attr as ThemeRes
import files.ToastUtils
import app.draft2.AsyncLoader
import app.ui.AnimatorCallback
import app.ui.CounterAnimationView

class SpinnerLoader : AsyncLoader {
    private var spinner: CounterAnimationView? = null

    private fun createSpinner(context: Context): CounterAnimationView {
        // The view is themed with the dialog theme resolved from the context, sized as a square of
        // the spinnerSize dimension, and centred in a FrameLayout parent.
        val themed = ContextThemeWrapper(
            context,
            ToastUtils.themeOf(context, ThemeRes.dialogTheme)
        )
        val view = CounterAnimationView(themed)
        val size = context.resources.getDimensionPixelSize(DimenRes.spinnerSize)
        val params = FrameLayout.LayoutParams(size, size)
        params.gravity = Gravity.CENTER
        view.layoutParams = params
        spinner = view
        return view
    }

    override fun prepare(callback: AnimatorCallback) {
        spinner?.setAnimatorListener(callback)
    }

    override fun start() {
        // Runs a 3000 ms countdown; does nothing before createView has built the spinner.
        spinner?.startAnimation(3000L, isCountDown = true)
    }

    override fun cancel() {
        spinner?.let {
            // Cancelling is skipped when no animation is running.
            if (it.isAnimating) {
                it.cancelAnimation()
            }
        }
    }

    override fun createView(context: Context): CounterAnimationView {
        // Once the spinner exists, a different context passed here is ignored.
        return spinner ?: createSpinner(context)
    }
}
