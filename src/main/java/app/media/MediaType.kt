/*
 * Parcelable enum that tells video media from image media, so the value can travel in Bundles and
 * Intents.
 */
package app.media

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
enum class MediaType : Parcelable {
    Video, Image
}
