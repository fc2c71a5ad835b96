package app.gallery

import android.content.Context
import android.net.Uri
import android.view.SurfaceHolder
import va.g3_2
import va.s_2
import va.z1_2

class ExoVideoPlayer(context: Context) : VideoPlayer {
  /**
   * A single player is built per instance and shared by every later load, play and pause.
   */
  private val player = s_2.b_2(context).i()

  override fun load(
    surfaceHolder: SurfaceHolder,
    uri: Uri,
    onFirstFrameReceived: () -> Unit
  ) {
    player.apply {
      // Each load passes a new callback object, and earlier ones are not removed here.
      z(object : g3_2.d_2 {
        override fun e0() {
          onFirstFrameReceived()
        }
      })
      s(surfaceHolder)
      c()
      o(z1_2.c_2().h(uri).a())
    }
  }

  override fun play() {
    player.apply {
      a(0L)
      // repeat mode: all
      F(2)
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
