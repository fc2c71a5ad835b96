/*
 * Packs a media picker request into a Bundle and reads it back as Params. The contract's result is
 * a list of Uris. createBundle writes five keyed extras. parseBundle reads the same keys, checks
 * the count range and fills in defaults for missing values.
 */
package app.effects.media

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import app.contract.ResultContract
import app.effects2.MediaType as FormatGroup
import app.media.MediaType

class MediaPickerContract : ResultContract<Intent, List<Uri>>() {

    companion object {

        /**
         * By default the request allows every MediaType, exactly one item, and the picture and
         * video formats together. The keys must match the ones parseBundle reads.
         */
        fun createBundle(
            mode: GalleryMode,
            types: List<MediaType> = MediaType.values().toList(),
            maxCount: Int = 1,
            minCount: Int = 1,
            supportedFormats: Set<String> = FormatGroup.PICTURE.supportedFormats + FormatGroup.VIDEO.supportedFormats
        ): Bundle = bundleOf(
            "EXTRA_MEDIA_REQUEST_MODE" to mode,
            "EXTRA_MEDIA_TYPE" to types,
            "EXTRA_MEDIA_DATA_MAX_COUNT" to maxCount,
            "EXTRA_MEDIA_DATA_MIN_COUNT" to minCount,
            "EXTRA_MEDIA_SUPPORTED_FORMATS" to supportedFormats
        )

        fun parseBundle(bundle: Bundle): Params {
            val minCount = bundle.getInt("EXTRA_MEDIA_DATA_MIN_COUNT", 1)
            val maxCount = bundle.getInt("EXTRA_MEDIA_DATA_MAX_COUNT", 1)
            // Missing counts both default to 1, and equal counts are allowed. A request with
            // minCount 3 and maxCount 2 is rejected here.
            if (maxCount < minCount) {
                throw IllegalArgumentException("Wrong params on media request. maxCount must be more or equal to minCount")
            }

            // The mode cast is not nullable, so a bundle without a mode throws. Missing or
            // mistyped types or formats become empty lists instead.
            return Params(
                minCount = minCount,
                maxCount = maxCount,
                mode = bundle.getSerializable("EXTRA_MEDIA_REQUEST_MODE") as GalleryMode,
                types = bundle.getSerializable("EXTRA_MEDIA_TYPE") as? List<MediaType> ?: emptyList(),
                supportedFormats = (bundle.getSerializable("EXTRA_MEDIA_SUPPORTED_FORMATS") as? Collection<String>)?.toList() ?: emptyList()
            )
        }
    }

    data class Params(
        val mode: GalleryMode,
        val types: List<MediaType>,
        val maxCount: Int,
        val minCount: Int,
        val supportedFormats: List<String>
    )
}
