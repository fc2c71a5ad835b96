package slideshow

import android.graphics.Bitmap
import android.net.Uri

/**
 * Slide inputs are either an in-memory bitmap or a file Uri, each with its own duration in
 * milliseconds.
 */
sealed class SlideSource {
    data class Picture(
        val source: Bitmap,
        val durationMs: Long,
    ) : SlideSource()

    data class File(
        val source: Uri,
        val durationMs: Long,
    ) : SlideSource()
}
