/*
 * Enumerates two player kinds, EXO and AV.
 */
package app.playback

enum class PlayerType {
    EXO,
    AV,
}
