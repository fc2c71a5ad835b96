/*
 * Reports a uri's file size and, suspending, its sound data.
 */
package app.effects.media

import android.net.Uri

interface MediaSizeProvider {
    fun getFileSize(uri: Uri): Long
    suspend fun resolveSize(uri: Uri, reduce: Boolean): SoundRawData?
}
