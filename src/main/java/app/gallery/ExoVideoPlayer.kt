/*
 * Wraps one ExoPlayer, built with the object, behind VideoPlayer. load attaches the surface, sets
 * the media item and swaps in a listener that forwards the first rendered frame. play restarts
 * from the start in repeat mode. release stops and frees the player, so it comes last.
 */
package app.gallery

import android.content.Context
import android.net.Uri
import android.view.SurfaceHolder
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

class ExoVideoPlayer(context: Context) : VideoPlayer {
  private val player = ExoPlayer.Builder(context).build()

  /**
   * Kept so that the next load can remove it. It is null until the first load.
   */
  private var firstFrameListener: Player.Listener? = null

  override fun load(
    surfaceHolder: SurfaceHolder,
    uri: Uri,
    onFirstFrameReceived: () -> Unit
  ) {
    player.apply {
      // Each load passes a new callback object, which replaces the one of the load before.
      firstFrameListener?.let(::removeListener)
      firstFrameListener = object : Player.Listener {
        override fun onRenderedFirstFrame() {
          onFirstFrameReceived()
        }
      }.also(::addListener)
      setVideoSurfaceHolder(surfaceHolder)
      prepare()
      setMediaItem(MediaItem.Builder().setUri(uri).build())
    }
  }

  override fun play() {
    player.apply {
      // Every play call starts from position zero rather than resuming where pause left off.
      seekTo(0L)
      // repeat mode: all
      setRepeatMode(2)
      play()
    }
  }

  override fun pause() {
    player.pause()
  }

  override fun release() {
    player.apply {
      stop()
      release()
    }
  }
}
