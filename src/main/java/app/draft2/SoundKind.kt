/*
 * Sound categories that callers can select, including an ALL value.
 */
package app.draft2

enum class SoundKind {
    EFFECT, TRACK, ALL
}
