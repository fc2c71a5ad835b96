package app.ui

/**
 * Enum defining zoom levels
 * Each level specifies a scale factor
 */
enum class ZoomLevel(val scale: Float) {
    X03(0.3333333f),  // 1/3 scale
    X05(1f / 2f),  // 1/2 scale
    X1(1f),        // Normal scale
    X2(2f),        // Double scale
    X3(3f);        // Triple scale
    
    /**
     * Returns the zoom level with the reciprocal scale
     * @return X1 for X1, otherwise the level whose scale is the inverse of this one
     */
    fun next(): ZoomLevel {
        // X1 maps to itself. Every other level pairs with its reciprocal, e.g. X2 with X05 and X3
        // with X03.
        return when (this) {
            X2 -> X05
            X3 -> X03
            X05 -> X2
            X03 -> X3
            else -> X1
        }
    }
}
