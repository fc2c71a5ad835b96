package app.media2

import android.graphics.RectF
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class VideoDrawParams(
    val scaleType: ScaleType,
    val normalizedCropRect: RectF = RectF(0f, 0f, 1f, 1f)
) : Parcelable {

    companion object {
        fun create(): VideoDrawParams {
            // A result of any other type throws ClassCastException.
            return mu.a_2.b(
                VideoDrawParams::class.java,
            ) as VideoDrawParams
        }

        @JvmStatic
        fun get(): VideoDrawParams {
            return create()
        }
    }
}
