package app.model

import textstyle.TextAlignmentHtml

/** The look of the captions: [typeface] is a position in the font list, [color] a colour resource. */
data class CaptionsStyle(
    val alignment: TextAlignmentHtml,
    val typeface: Int,
    val fillBackground: Boolean,
    val color: Int
)
