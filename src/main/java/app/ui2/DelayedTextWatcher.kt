/*
 * Debounces text edits: each change cancels the pending callback, and afterTextChanged posts it
 * again. The callback therefore receives the view's current text only after delayMs pass with no
 * further edits. Detaching the view from its window removes both the pending callback and the
 * attach listener.
 */
package app.ui2

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class DelayedTextWatcher(
    private val delayMs: Long,
    private val callback: (text: String) -> Unit,
    private val textView: TextView
) : TextWatcher {

    private val pendingRunnable = Runnable {
        callback(textView.text.toString())
    }

    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        override fun onViewDetachedFromWindow(v: View) {
            unregister()
        }
    }

    init {
        textView.addOnAttachStateChangeListener(attachListener)
    }

    private fun unregister() {
        textView.removeCallbacks(pendingRunnable)
        textView.removeOnAttachStateChangeListener(attachListener)
    }

    override fun afterTextChanged(s: Editable?) {
        textView.postDelayed(pendingRunnable, delayMs)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    /**
     * Cancelling here, before the edit completes, lets only the last edit's post survive.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        textView.removeCallbacks(pendingRunnable)
    }
}
