/*
 * Suspending saves of a bitmap or uri picture yielding VideoDetails, plus clear.
 */
package app.effects.media

import android.graphics.Bitmap
import android.net.Uri
import app.media.VideoDetails

interface PictureSaver {
    suspend fun savePicture(picture: Bitmap): VideoDetails

    suspend fun saveFromUri(picture: Uri): VideoDetails

    fun clear()
}
