/*
 * Holds one player per music effect and passes each playback command on to all of them. setEffects
 * replaces the whole list, and the stored volume is applied to each player as it is created.
 */
package app.player

import app.music.MusicEffect
import android.content.Context

class EffectPlayerGroup(
    private val context: Context,
) {
    /**
     * Kept so that players built by a later setEffects start at the last volume that was set.
     */
    private var volume = 1.0f
    private val players: MutableList<EffectPlayer2> = mutableListOf()

    private fun createPlayer(effect: MusicEffect): EffectPlayer2 {
        return SingleMusicEffectPlayer(context, effect).apply { setVolume(volume) }
    }

    fun restartAll() {
        players.forEach { it.restart() }
    }

    fun stopAll() {
        players.forEach { it.stop() }
    }

    fun releaseAll() {
        players.forEach { it.release() }
        players.clear()
    }

    fun updateAll(position: Int) {
        players.forEach { it.update(position) }
    }

    fun onVideoStarted(position: Long) {
        players.forEach { it.onVideoStarted(position) }
    }

    fun seekAll(position: Long) {
        players.forEach { it.seekTo(position) }
    }

    fun setEffects(effects: List<MusicEffect>) {
        // The old players are released and removed before the new ones are added, so they get no
        // further calls.
        releaseAll()
        players.addAll(effects.map { createPlayer(it) })
    }

    fun setVolume(volume: Float) {
        this.volume = volume
        players.forEach { it.setVolume(volume) }
    }
}
