/*
 * Describes a picture-in-picture source whose mutable volume defaults to 1; DEFAULT uses an empty
 * Uri.
 */
package pip

import android.net.Uri

data class PictureInPictureSourceParams(
    val uri: Uri,
    var playbackVolume: Float = 1f
) {
    companion object {
        @JvmField
        val DEFAULT = PictureInPictureSourceParams(Uri.EMPTY)
    }
}
