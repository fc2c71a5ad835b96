package zoom

/**
 * Turns a pinch's span change in pixels into a whole zoom step; changes under a pixel give none.
 */
object ZoomFactorCalculator {
    fun takeZoomFactor(spanChange: Float, block: (Int) -> Unit) {
        val factor = spanChange.toInt()
        if (factor != 0) {
            block(factor)
        }
    }
}
