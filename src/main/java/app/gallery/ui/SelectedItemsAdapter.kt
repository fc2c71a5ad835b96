/*
 * RecyclerView list adapter that shows the selected gallery items as thumbnails. Each item has a
 * delete button that passes the item to clickCallback. ViewHolder is an inner class, so it can use
 * the adapter's image loader and duration formatter. Each holder keeps the item it last bound so
 * that the single click listener, set once at creation, reports the current item. Binding picks
 * the duration label by media type and the thumbnail by validation result.
 */
package app.gallery.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.draft2.DurationFormatter2
import app.draft2.FileValidationResult
import app.effects.media.ImageLoader
import files.setClickListener
import gallery.R
import gallery.databinding.ItemSelectedBinding
import gallery.resource.GalleryResource
import gallery.resource.ImageGalleryResource
import gallery.resource.VideoGalleryResource

class SelectedItemsAdapter(
    private val imageLoader: ImageLoader,
    private val durationFormatter: DurationFormatter2,
    private val clickCallback: (item: GalleryResource) -> Unit
) : ListAdapter<GalleryResource, SelectedItemsAdapter.ViewHolder>(itemCallback) {

    /**
     * The id is the XOR of the uuid's two 64-bit halves, so distinct uuids can collide. It falls
     * back to -1 when no uuid is available.
     */
    override fun getItemId(position: Int): Long = getItem(position)?.sourceUuid?.uuid?.let {
        it.leastSignificantBits xor it.mostSignificantBits
    } ?: -1

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = getItem(position)
        model?.let {
            holder.bindItem(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            binding = ItemSelectedBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            ),
            onItemClicked = clickCallback
        )

    inner class ViewHolder(
        private val binding: ItemSelectedBinding,
        onItemClicked: (item: GalleryResource) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {

        // Null until bindItem runs, so clicks before the first bind do nothing.
        private var item: GalleryResource? = null

        init {
            // Because holders are recycled, the listener reads the item field at click time rather
            // than capturing an item.
            binding.selectedDeleteButton.setClickListener {
                item?.let {
                    onItemClicked(it)
                }
            }
        }

        fun bindItem(item: GalleryResource) {
            this.item = item
            // Only videos show a formatted playback duration. For images the label is hidden.
            when (item) {
                is ImageGalleryResource -> {
                    binding.selectedDurationLabelView.visibility = View.GONE
                }

                is VideoGalleryResource -> {
                    with(binding.selectedDurationLabelView) {
                        visibility = View.VISIBLE
                        text = durationFormatter.format(item.playbackDurationMs)
                    }
                }
            }
            // A null result shows the empty drawable. VALID_FILE loads the real thumbnail from
            // sourceUri, with a placeholder shown while it loads.
            when (item.validationResult) {
                null -> {
                    binding.selectedThumbnailImageView.setImageResource(R.drawable.ic_thumbnail_empty)
                }

                FileValidationResult.VALID_FILE -> {
                    imageLoader.loadThumbnail(
                        binding.selectedThumbnailImageView,
                        item.sourceUri,
                        placeholderRes = R.drawable.ic_thumbnail_placeholder
                    )
                }

                else -> {
                    // Any other validation result shows only the placeholder and never tries to
                    // load the source.
                    binding.selectedThumbnailImageView.setImageResource(R.drawable.ic_thumbnail_placeholder)
                }
            }
        }
    }
}
