package app.editor3

/**
 * Representation of single color effect
 *
 * @param startPosition effect applying start coefficient. 0<=startPosition<=1
 * @param endPosition effect ending coefficient. 0<=endPosition<=1
 * @param colorInt effect applying color int
 */
data class TimeLineEntryPosition(
    var startPosition: Float,
    var endPosition: Float,
    val colorInt: Int
)
