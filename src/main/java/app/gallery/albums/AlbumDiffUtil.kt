package app.gallery.albums

import androidx.recyclerview.widget.DiffUtil
import gallery.resource.Album

object AlbumDiffUtil {
    val diffCallback = object : DiffUtil.ItemCallback<Album>() {
        override fun areItemsTheSame(oldItem: Album, newItem: Album): Boolean {
            // An album is known by its title, so one from a new list, even with a new validation
            // result or count, counts as the same item.
            return oldItem.title == newItem.title
        }

        override fun areContentsTheSame(oldItem: Album, newItem: Album): Boolean {
            return oldItem == newItem
        }
    }
}
