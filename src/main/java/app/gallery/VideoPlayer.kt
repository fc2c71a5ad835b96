/*
 * Declares playback control: load onto a surface, then play, pause and release.
 */
package app.gallery

import android.net.Uri
import android.view.SurfaceHolder

interface VideoPlayer {
	fun load(holder: SurfaceHolder, videoUri: Uri, block: () -> Unit)
	fun play()
	fun pause()
	fun release()
}
