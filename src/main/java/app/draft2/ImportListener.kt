/*
 * Receives the Uris chosen for import, together with a GalleryMode value.
 */
package app.draft2

import android.net.Uri
import app.effects.media.GalleryMode

fun interface ImportListener {
    fun onUrisSelected(mode: GalleryMode, uris: List<Uri>)
}
