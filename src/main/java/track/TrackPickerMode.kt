package track

/**
 * What the track picker offers: music tracks, sound effects or both.
 */
enum class TrackPickerMode {
    TRACK,
    EFFECT,
    ALL,
}
