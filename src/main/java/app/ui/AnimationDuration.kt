package app.ui

/**
 * Enum defining standard animation durations in milliseconds
 */
enum class AnimationDuration(val milliseconds: Int) {
    /**
     * Values are milliseconds; NONE gives a zero-length duration.
     */
    NONE(0),
    SHORT(200),
    NORMAL(500),
    LONG(1000)
}
