/*
 * Callbacks for readiness, window position and playback state; position handling is optional.
 */
package app.playback.sync

import app.playback.PlayerState

interface SyncListener {
    fun onReady()

    fun onPositionChanged(window: Int, positionInWindow: Int) {}

    fun onPlaybackStateChanged(state: PlayerState)
}
