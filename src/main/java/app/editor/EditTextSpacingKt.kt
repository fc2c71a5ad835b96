/*
 * Sets an EditText's text size from one of two dimension resources, chosen by the length of its
 * text.
 */
package app.editor

import android.widget.EditText
import res.R.dimen as DimenRes
import ui.ViewUtils

fun EditText.setSpacing(text: CharSequence?) {
    applySpacing(this, text)
}

private fun applySpacing(editText: EditText, text: CharSequence?) {

    // For example, "abcd" picks MEDIUM, while "abcde" or null text picks SMALL.
    val textLengthRes = if(text!=null && text.toString().length <= 4) {
        DimenRes.MAX_LENGTH_FOR_SPACING_MEDIUM
    } else {
        DimenRes.MAX_LENGTH_FOR_SPACING_SMALL
    }

    val textSize = editText.context?.resources?.getDimensionPixelSize(textLengthRes) ?: 0

    ViewUtils.setTextSizePx(editText, textSize)
}
