/*
 * Thin ViewModel over a VideoPlayer and a VisibilityState: pause, play, load and release go
 * straight to the player, while clearPreview only hides through the visibility state and leaves
 * playback alone.
 */
package gallery.preview

import android.net.Uri
import android.view.SurfaceHolder
import androidx.lifecycle.ViewModel
import app.gallery.VideoPlayer

class PreviewViewModel(
    private val videoPlayer: VideoPlayer,
    private val previewHandler: VisibilityState,
) : ViewModel() {
    fun pausePlayback() = videoPlayer.pause()

    fun resumePlayback() = videoPlayer.play()

    fun loadPreview(
        surfaceHolder: SurfaceHolder,
        uri: Uri,
        onFirstFrameReceived: () -> Unit
    ) =
        videoPlayer.load(
            surfaceHolder,
            uri,
            onFirstFrameReceived
        )

    fun clearPreview() = previewHandler.hide()

    fun releasePlayer() {
        videoPlayer.release()
    }
}
