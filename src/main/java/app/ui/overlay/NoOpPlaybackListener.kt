/*
 * Playback listener whose update, start and stop do nothing.
 */
package app.ui.overlay

import app.camera.PlaybackListener

class NoOpPlaybackListener : PlaybackListener {

    override fun update() {
    }

    override fun start() {
    }

    override fun stop() {
    }
}
