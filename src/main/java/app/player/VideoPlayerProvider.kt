/*
 * Every method locks this provider, so creating, releasing one player and releasing all never
 * interleave. release(waitForThread) passes its flag to each kept player, while releasePlayer
 * calls the player's release without arguments.
 */
package app.player

import android.util.Size
import app.playback.SourceProvider

/**
 * Hands out initialised players and keeps them until they are released.
 */
class VideoPlayerProvider(private val sourceProvider: SourceProvider) {
    private val players = mutableListOf<VideoPlayer>()

    @Synchronized
    fun createPlayer(size: Size): VideoPlayer =
        sourceProvider.provide().also {
            it.init(size)
            players.add(it)
        }

    @Synchronized
    fun releasePlayer(player: VideoPlayer) {
        players.remove(player)
        player.release()
    }

    @Synchronized
    fun release(waitForThread: Boolean) {
        players.forEach { it.release(waitForThread) }
        players.clear()
    }
}
