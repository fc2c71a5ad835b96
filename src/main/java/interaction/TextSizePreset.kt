/*
 * Picks text size and padding dimension resources from text length bands, where each preset's
 * maxLength is an inclusive upper bound.
 */
package interaction

import res.R.dimen as DimenRes

enum class TextSizePreset(val maxLength: Int, val textSizeRes: Int, val paddingRes: Int) {
    SIZE1(16, DimenRes.interactionTextSize1, DimenRes.interactionTextPadding1),
    SIZE2(22, DimenRes.interactionTextSize2, DimenRes.interactionTextPadding2),
    SIZE3(30, DimenRes.interactionTextSize3, DimenRes.interactionTextPadding3),
    SIZE4(40, DimenRes.interactionTextSize4, DimenRes.interactionTextPadding4);

    companion object {

        // Texts longer than the largest border fall back to SIZE1.
        fun forTextLength(text: CharSequence?): TextSizePreset =
            when {
                // Null text is treated like short text.
                text == null -> SIZE1
                // Example: length 25 exceeds 16 and 22 but not 30, so SIZE3 is chosen; length 16
                // stays SIZE1 because the bound is inclusive.
                text.length > SIZE1.maxLength -> when {
                    text.length > SIZE2.maxLength -> when {
                        text.length > SIZE3.maxLength -> when {
                            text.length > SIZE4.maxLength -> SIZE1
                            else -> SIZE4
                        }
                        else -> SIZE3
                    }
                    else -> SIZE2
                }
                else -> SIZE1
            }
    }
}
