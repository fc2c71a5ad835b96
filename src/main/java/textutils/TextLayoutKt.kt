package textutils

import android.text.Layout
import android.view.Gravity
import android.view.View
import android.widget.TextView

/**
 * The layout alignment that matches the view's text alignment, or its horizontal gravity when the
 * text alignment is left to gravity.
 */
fun layoutAlignment(textView: TextView): Layout.Alignment = when (textView.textAlignment) {
    View.TEXT_ALIGNMENT_CENTER -> Layout.Alignment.ALIGN_CENTER
    View.TEXT_ALIGNMENT_TEXT_END, View.TEXT_ALIGNMENT_VIEW_END -> Layout.Alignment.ALIGN_OPPOSITE
    View.TEXT_ALIGNMENT_GRAVITY -> when (textView.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
        Gravity.CENTER_HORIZONTAL -> Layout.Alignment.ALIGN_CENTER
        Gravity.END, Gravity.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
        else -> Layout.Alignment.ALIGN_NORMAL
    }
    else -> Layout.Alignment.ALIGN_NORMAL
}
