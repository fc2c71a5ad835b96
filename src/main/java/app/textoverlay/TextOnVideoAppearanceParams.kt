/*
 * Parcelable snapshot of a text overlay's look, holding color resource ids, typeface index and
 * font name for passing between components.
 */
package app.textoverlay

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TextOnVideoAppearanceParams(
    val text: String,
    val alignmentType: Int,
    val foregroundColorRes: Int,
    val backgroundColorRes: Int,
    val typefaceIndex: Int,
    val isTextFillBackground: Boolean,
    val textFontName: String,
    val isCaptionEffect: Boolean,
) : Parcelable
