package app.viewext

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.widget.TextView
import app.editor.RoundedBackgroundSpan

/**
 * Puts one rounded background behind the whole text, replacing the one set before. The span
 * grows with text typed at either end.
 */
fun applyTextBackground(textView: TextView, color: Int, padding: Float, radius: Float) {
    val text = textView.text as? Spannable ?: SpannableString(textView.text)
    text.getSpans(0, text.length, RoundedBackgroundSpan::class.java).forEach(text::removeSpan)
    text.setSpan(RoundedBackgroundSpan(color, textView, padding, radius), 0, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    if (text !== textView.text) textView.setText(text, TextView.BufferType.SPANNABLE)
    textView.invalidate()
}
