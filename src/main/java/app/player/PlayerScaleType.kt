package app.player

/**
 * How the video fills the player surface: fitted to the screen height, or kept whole inside it.
 */
enum class PlayerScaleType {
    FIT_SCREEN_HEIGHT,
    CENTER_INSIDE,
}
