/*
 * Wraps a MediaMetadataRetriever bound to one Uri and exposes video size, rotation and audio
 * presence as typed values. Instances come only from open, which returns null if the retriever
 * cannot be set up. The caller owns the reader and must close it to release the retriever.
 */
package app.draft2

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.Closeable

class MediaMetadataReader private constructor(
    private val retriever: MediaMetadataRetriever
) : Closeable {

    companion object {
        fun open(context: Context, uri: Uri): MediaMetadataReader? {
            var retriever: MediaMetadataRetriever? = null
            return try {
                retriever = MediaMetadataRetriever()
                retriever.setDataSource(context, uri)
                MediaMetadataReader(retriever)
            } catch (e: Throwable) {
                // Releases a retriever whose setDataSource failed so it is not leaked; any error
                // from release itself is swallowed.
                try { retriever?.release() } catch (ignored: Throwable) {}
                null
            }
        }
    }

    /**
     * Each property queries the retriever on every read, and a missing key yields 0.
     */
    val width: Int
        get() = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0

    val height: Int
        get() = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0

    val rotation: Int
        get() = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0

    val hasAudio: Boolean
        get() {
            val value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
            // A missing key counts as having audio; otherwise only "yes", in any letter case,
            // counts.
            return value == null || value.equals("yes", ignoreCase = true)
        }

    override fun close() {
        retriever.release()
    }
}
