/*
 * Fills a RecyclerView list with albums, one row each, showing a title (a string resource stands
 * in when the title is empty), an item count, a thumbnail and a click callback. Rows are diffed
 * through AlbumDiffUtil, which matches albums by title, and stable ids are turned off.
 */
package app.gallery.albums

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.effects.media.ImageLoader
import com.fenriro.sdk.core.ui.widget.RoundedImageView
import files.inflater as getLayoutInflater
import gallery.R
import gallery.resource.Album
import kotlinx.android.extensions.LayoutContainer
import app.draft2.FileValidationResult

class AlbumsAdapter(
    private val imageLoader: ImageLoader,
    private val onAlbumClickedCallback: (album: Album) -> Unit
) : ListAdapter<Album, AlbumsAdapter.AlbumViewHolder>(AlbumDiffUtil.diffCallback) {

    init {
        setHasStableIds(false)
    }

    inner class AlbumViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(album: Album) {
            val title = album.title.ifEmpty { containerView.context.getString(R.string.gallery_album_untitled) }
            containerView.findViewById<TextView>(R.id.albumItemTitleView).text = title
            containerView.findViewById<TextView>(R.id.albumItemCountView).text = formatItemsCount(album)
            // The listener is replaced on each bind, so a recycled row reports the album it was
            // bound to last.
            containerView.setOnClickListener { onAlbumClickedCallback.invoke(album) }
            // Only valid files go to imageLoader; any other validation result gets the placeholder
            // directly, and no load is tried.
            if (album.validationResult == FileValidationResult.VALID_FILE) {
                imageLoader.loadImage(
                    containerView.findViewById<RoundedImageView>(R.id.albumItemThumbnailView),
                    album.sourceUri,
                    errorPlaceholderRes = R.drawable.ic_album_placeholder
                )
            } else {
                containerView.findViewById<RoundedImageView>(R.id.albumItemThumbnailView)
                    .setImageResource(R.drawable.ic_album_placeholder)
            }
        }

        private fun formatItemsCount(item: Album): String {
            // The raw count is shown as it is, so 42 becomes "42", with no plural wording.
            return item.itemsCount.toString()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val item = parent.context.getLayoutInflater()
            .inflate(R.layout.item_gallery_album, parent, false)
        return AlbumViewHolder(item)
    }

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        getItem(position)?.let { holder.bind(it) }
    }
}
