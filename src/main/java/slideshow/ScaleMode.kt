package slideshow

/**
 * Enumerates the three scale modes; declaration order fixes their ordinal values.
 */
enum class ScaleMode {
    SCALE_INSIDE,
    SCALE_BALANCED,
    SCALE_OUTSIDE
}
