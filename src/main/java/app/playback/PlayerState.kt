/*
 * Coarse playback states that ExoPlayer states are mapped onto and reported to listeners.
 */
package app.playback

enum class PlayerState {
    IDLE,
    LOADING,
    PLAYING,
    FINISHED,
}
