package utils

object TimeConverter {

    /**
     * The time in ms at the given fraction of the duration.
     */
    fun convert(fraction: Float, durationMs: Long): Double = fraction.toDouble() * durationMs
}
