/*
 * A closed set of playback failure kinds, each one a singleton exception.
 */
package app.json

sealed class PlayerError : Exception() {
    object CancelledError : PlayerError()
    object DecodeError : PlayerError()
    object TimeoutError : PlayerError()
    object UnknownError : PlayerError()
}
