/*
 * DiffUtil callback that treats items with the same display name as the same row, and updates that
 * row only when the whole CheckableThumb is no longer equal.
 */
package app.media.picker

import androidx.recyclerview.widget.DiffUtil
import gallery.CheckableThumb

object MediaItemDiff {
    val callback = object : DiffUtil.ItemCallback<CheckableThumb>() {
        override fun areContentsTheSame(
            oldItem: CheckableThumb,
            newItem: CheckableThumb
        ): Boolean {
            return oldItem == newItem
        }

        override fun areItemsTheSame(
            oldItem: CheckableThumb,
            newItem: CheckableThumb
        ): Boolean {
            // Display name is the only identity key, so two entries with the same name count as
            // the same row.
            return oldItem.mediaItem.displayName == newItem.mediaItem.displayName
        }
    }
}
