/*
 * Maps each gallery media filter to the MediaType list it allows and to a plural resource for the
 * selection counter. EMPTY allows no types and uses 0 as "no resource".
 */
package app.gallery.ui

import android.content.Context
import app.gallery.R
import app.media.MediaType

enum class GalleryMediaType(
    val mediaTypes: ArrayList<MediaType>,
    private val selectionPluralRes: Int
) {
    VIDEO(
        arrayListOf(MediaType.Video),
        selectionPluralRes = R.plurals.gallery_selected_videos
    ),
    IMAGE(
        arrayListOf(MediaType.Image),
        selectionPluralRes = R.plurals.gallery_selected_images
    ),
    MIX(
        arrayListOf(MediaType.Image, MediaType.Video),
        selectionPluralRes = R.plurals.gallery_selected_media
    ),
    EMPTY(
        arrayListOf(),
        selectionPluralRes = 0
    );

    /**
     * A resource of 0 returns empty text. Otherwise the plural form for selectionSize is picked
     * and that count is formatted into it with the default locale.
     */
    fun getSelectionText(context: Context, selectionSize: Int): String {
        return if (selectionPluralRes == 0) {
            ""
        } else {
            val selectionText =
                context.resources.getQuantityText(selectionPluralRes, selectionSize).toString()
            String.format(selectionText, selectionSize)
        }
    }

}
