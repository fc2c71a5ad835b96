package app.params

/**
 * Photo processing options: acne removal and the areas the user marked for it.
 */
data class ProcessImageParams2(
    val enabled: Boolean,
    val acneUserAreas: List<Area>? = null
) {
    data class Area(val x: Int, val y: Int, val width: Int, val height: Int)
}
