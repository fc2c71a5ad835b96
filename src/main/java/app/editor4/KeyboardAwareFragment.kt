package app.editor4

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import app.ui.BaseInsetsFragment

abstract class KeyboardAwareFragment : BaseInsetsFragment() {

    /**
     * A callback to be fired on every global layout change. Does nothing by default.
     */
    protected open val layoutChangeAction: () -> Unit = {}

    /**
     * A callback to be fired when we get layout change indicating that the keyboard may have
     * either opened or closed (issues if other things could have caused a change).
     * Does nothing by default.
     */
    protected open val keyboardHeightListener: (Int) -> Unit = {}

    /**
     * Checks when the difference between the root view's height and the visible height has
     * changed, after which it fires a callback for the keyboard height change - well, not
     * really - it could also be the result of rotating the device but we will ignore this.
     */
    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {

        private fun currentKeyboardHeight(): Int {
            // Returns 0 once the fragment view is gone, since the listener lives on the decor
            // view.
            val rootView = this@KeyboardAwareFragment.view ?: return 0
            val rect = Rect()
            rootView.getWindowVisibleDisplayFrame(rect)

            // Example: root height 2000 and visible frame bottom 1400 give 600.
            return rootView.height - rect.bottom
        }

        /**
         * We record the last keyboard height measurement we took so that when onGlobalLayout is
         * fired, we can compare with what we got before and not fire the action if they match.
         */
        private var lastKeyboardHeight = 0

        // layoutChangeAction runs on every layout pass. keyboardHeightListener runs only when the
        // measured height differs from the previous one.
        override fun onGlobalLayout() {
            layoutChangeAction()

            val height = currentKeyboardHeight()
            if (height == lastKeyboardHeight) return
            lastKeyboardHeight = height

            keyboardHeightListener(height)
        }
    }

    override fun onDestroyView() {
        // The listener is on the activity's decor view, which outlives this fragment's view. It
        // must be removed here, or it keeps firing after the view is destroyed.
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
    }
}
