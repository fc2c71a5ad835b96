package utils

object TimeConverter {

    /**
     * The time in ms at the given percent of the duration.
     */
    fun convert(percent: Float, durationMs: Long): Double = percent.toDouble() * durationMs / 100
}
