/*
 * Single-method factory for a VideoPlayer; as a fun interface, a lambda can implement it.
 */
package app.playback

import app.player.VideoPlayer

fun interface SourceProvider {
    fun provide(): VideoPlayer
}
