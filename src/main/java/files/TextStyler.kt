/*
 * Applies a text appearance style resource to a TextView through TextViewCompat.
 */
package files

import android.widget.TextView
import androidx.core.widget.TextViewCompat

object TextStyler {

    fun setTextStyle(textView: TextView, styleResId: Int) = TextViewCompat.setTextAppearance(textView, styleResId)
}
