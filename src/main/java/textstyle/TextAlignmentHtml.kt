package textstyle

/** Caption text alignment, cycled in the order left, center, right. */
enum class TextAlignmentHtml {
    LEFT, CENTER, RIGHT;

    val index: Int get() = ordinal

    fun next(): TextAlignmentHtml = values()[(ordinal + 1) % values().size]

    companion object {
        val default = CENTER
    }
}
