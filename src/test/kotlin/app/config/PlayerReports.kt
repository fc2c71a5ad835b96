package app.config

import app.editor5.TimelineBaseViewModel
import app.player.VideoPlayer

/**
 * The preview's player runs on the device's GL, which Robolectric lacks: its reports of the ranges ([durationMs] long) and
 * of the first frame's position are made here as it makes them. Until the ranges come, every position is pinned to the
 * video's end.
 */
fun TimelineBaseViewModel<*>.reportPlayerStarted(durationMs: Long) {
    val player = TimelineBaseViewModel::class.java.getDeclaredField("playerListener").apply { isAccessible = true }.get(this)
        as VideoPlayer.PlayerListener
    player.onDurationsChanged(listOf(0L..durationMs))
    player.onPlaybackPosition(0)
}
