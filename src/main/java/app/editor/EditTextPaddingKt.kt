/*
 * Resizes an EditText for the length of its text through a TextSizePreset, applying the preset's
 * text size and vertical padding and scaling the compound drawables to match.
 */
package app.editor

import android.widget.EditText
import interaction.TextSizePreset
import ui.ViewUtils

fun EditText.setPaddingAndIcons(text: CharSequence?) {
    applyPaddingAndIcons(this, text)
}

private fun applyPaddingAndIcons(editText: EditText, text: CharSequence?) {
    val textSizePreset = TextSizePreset.forTextLength(text)
    val textSize = editText.context?.resources?.getDimensionPixelSize(textSizePreset.textSizeRes) ?: 0
    val padding =
        editText.context?.resources?.getDimensionPixelOffset(textSizePreset.paddingRes) ?: 0
    ViewUtils.setTextSizePx(editText, textSize)
    editText.setPadding(
        editText.paddingLeft,
        padding,
        editText.paddingRight,
        padding
    )
    // Each non-null drawable gets square bounds equal to the text size, and all four slots are set
    // again so the view uses those bounds.
    editText.compoundDrawables.map { it?.apply { setBounds(0, 0, textSize, textSize) } }
        .toTypedArray()
        .let {
            editText.setCompoundDrawables(it[0], it[1], it[2], it[3])
        }
}
