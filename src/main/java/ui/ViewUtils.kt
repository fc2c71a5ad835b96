/*
 * Sets a text view's size in raw pixels instead of scaled units.
 */
package ui

import android.util.TypedValue
import android.widget.TextView

object ViewUtils {

    fun setTextSizePx(textView: TextView, size: Number) = textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
}
