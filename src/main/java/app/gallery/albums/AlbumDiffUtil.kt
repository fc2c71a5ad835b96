package app.gallery.albums

import androidx.recyclerview.widget.DiffUtil
import gallery.resource.Album

object AlbumDiffUtil {
    val diffCallback = object : DiffUtil.ItemCallback<Album>() {
        override fun areItemsTheSame(oldItem: Album, newItem: Album): Boolean {
            // Identity, not equality: an equal album from a new list counts as a different item.
            return oldItem === newItem
        }

        override fun areContentsTheSame(oldItem: Album, newItem: Album): Boolean {
            return oldItem == newItem
        }
    }
}
