/*
 * Enforces a line limit read from an integer resource; before each change it runs the base
 * handling, then calls setSpacing on the watched field with the pre-change text.
 */
package com.fenriro.sdk.veui.ui.widget

import android.widget.EditText
import resources.R
import app.editor.setSpacing
import app.editor4.LineLimitWatcher

internal class TextFieldWatcher(textField: EditText) : LineLimitWatcher(
    textField, textField.context.resources.getInteger(R.integer.editor_caption_max_line_count)
) {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        super.beforeTextChanged(s, start, count, after)
        editTextRef.get()?.setSpacing(s)
    }
}
