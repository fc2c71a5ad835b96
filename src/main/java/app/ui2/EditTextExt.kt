/*
 * Attaches a debounced watcher that receives the text after delayMs without edits.
 */
package app.ui2

import android.widget.EditText

fun EditText.addDelayedTextListener(delayMs: Long, callback: (text: String) -> Unit) =
    addTextChangedListener(DelayedTextWatcher(delayMs, callback, this))
