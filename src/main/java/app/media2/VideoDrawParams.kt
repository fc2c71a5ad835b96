/*
 * Pairs a scale type with a crop rectangle in 0..1 coordinates, which defaults to the whole unit
 * square; @Parcelize generates the parcel code.
 */
package app.media2

import android.graphics.RectF
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.koin.java.KoinJavaComponent

@Parcelize
data class VideoDrawParams(
    val scaleType: ScaleType,
    val normalizedCropRect: RectF = RectF(0f, 0f, 1f, 1f)
) : Parcelable {

    companion object {
        fun create(): VideoDrawParams {
            return KoinJavaComponent.get(
                VideoDrawParams::class.java,
            ) as VideoDrawParams
        }

        /**
         * The getter calls create on every read, so each access asks Koin again rather than
         * caching one instance.
         */
        @JvmStatic
        val default: VideoDrawParams
            get() = create()
    }
}
