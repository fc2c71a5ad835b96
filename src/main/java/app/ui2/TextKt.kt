/*
 * Matches text case-insensitively and records, per EditText, the watchers added through
 * addTextListener so setTextOf can detach them. The map has weak keys, so an EditText no longer
 * referenced elsewhere loses its entry.
 */
package app.ui2

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.util.WeakHashMap

fun String.containsText(filter: String): Boolean = contains(filter, ignoreCase = true)

fun matches(text: String, filter: String): Boolean = text.containsText(filter)

private val textListeners = WeakHashMap<EditText, MutableList<TextWatcher>>()

/**
 * Replaces the text after removing the listeners added by addTextListener, so a recycled view
 * reports only to its current owner.
 */
fun EditText.setTextOf(text: String) {
    // The entry is removed, so listeners must be added again after each setTextOf.
    textListeners.remove(this)?.forEach(::removeTextChangedListener)
    setText(text)
}

fun EditText.addTextListener(listener: (String) -> Unit) {
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        // A null Editable reaches the listener as an empty string.
        override fun afterTextChanged(s: Editable?) = listener(s?.toString().orEmpty())
    }
    textListeners.getOrPut(this) { mutableListOf() } += watcher
    addTextChangedListener(watcher)
}
