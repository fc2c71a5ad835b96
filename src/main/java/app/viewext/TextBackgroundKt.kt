package app.viewext

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import app.editor.RoundedBackgroundSpan

/**
 * Puts one rounded background in the colour resource [color] behind the whole text (none for null),
 * replacing the one set before. The span grows with text typed at either end.
 */
fun applyTextBackground(textView: TextView, @ColorRes color: Int?, padding: Float, radius: Float) {
    val text = textView.text as? Spannable ?: SpannableString(textView.text)
    text.getSpans(0, text.length, RoundedBackgroundSpan::class.java).forEach(text::removeSpan)
    if (color != null) text.setSpan(RoundedBackgroundSpan(ContextCompat.getColor(textView.context, color), textView, padding, radius), 0, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    if (text !== textView.text) textView.setText(text, TextView.BufferType.SPANNABLE)
    textView.invalidate()
}
