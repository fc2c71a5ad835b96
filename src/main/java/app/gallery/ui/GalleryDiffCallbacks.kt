/*
 * Decides how the gallery list diffs: items are the same when their sourceUri matches, and their
 * contents match when album and validation result are equal. Changes to any other field are not
 * redrawn.
 */
package app.gallery.ui

import androidx.recyclerview.widget.DiffUtil
import gallery.resource.GalleryResource

val itemCallback = object : DiffUtil.ItemCallback<GalleryResource>() {

    override fun areItemsTheSame(
        oldItem: GalleryResource,
        newItem: GalleryResource
    ): Boolean = oldItem.sourceUri == newItem.sourceUri

    override fun areContentsTheSame(
        oldItem: GalleryResource,
        newItem: GalleryResource
    ): Boolean = (oldItem.album == newItem.album) &&
            oldItem.validationResult == newItem.validationResult

    // A changed validation result is delivered as the new item so only the thumbnail is rebound
    override fun getChangePayload(
        oldItem: GalleryResource,
        newItem: GalleryResource
    ): Any? = if (oldItem.validationResult == newItem.validationResult) {
        // The default payload is null, so a change to album alone leads to a full rebind through
        // the plain onBindViewHolder.
        super.getChangePayload(oldItem, newItem)
    } else {
        newItem
    }
}
