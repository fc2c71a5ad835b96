/*
 * Rejects any edit that takes an EditText past a line limit, one line by default, by restoring the
 * text captured just before the change.
 */
package app.editor4

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.lang.ref.WeakReference

open class LineLimitWatcher(
    owner: EditText,
    private val limit: Int = 1,
) : TextWatcher {
    /**
     * Held weakly so the watcher does not keep the view alive; after it is collected, changes are
     * ignored.
     */
    protected val editTextRef: WeakReference<EditText> = WeakReference(owner)
    private var previousText: String = ""

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        previousText = s.toString()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        editTextRef.get()?.also { editText ->
            if (editText.lineCount > limit) {
                val selection = editText.selectionStart
                editText.setText(
                    previousText.toCharArray(),
                    0,
                    previousText.length,
                )
                // Moves the cursor one place before its old spot, capped at the restored length;
                // for example, selection 5 with restored length 3 gives 3.
                editText.setSelection(
                    if (selection - 1 > editText.length()) {
                        editText.length()
                    } else {
                        selection - 1
                    }
                )
            }
        }
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
