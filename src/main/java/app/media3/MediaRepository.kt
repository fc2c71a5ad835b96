/*
 * Declares how callers list every media item and fetch one item by its Uri.
 */
package app.media3

import android.net.Uri

interface MediaRepository {
    fun listItems(): List<MediaItem>
    fun getItem(uri: Uri): MediaItem
}
