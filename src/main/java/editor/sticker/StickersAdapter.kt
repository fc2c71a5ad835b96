/*
 * Binds a list of sticker states to RecyclerView cells. Each bind resets the cell's tags and
 * image, then loads the preview through imageLoader. The loaded drawable is kept under
 * gifDrawableTag only while the cell still shows that sticker. setStickers and setItemWidth
 * replace the state and redraw every cell.
 */
package editor.sticker

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.editor3.StickerEffectParams
import app.effects.media.ImageLoader
import editor.R

/**
 * Sticker grid of the sticker sheet: loaded stickers, then a full-row loading item (view type 3).
 * A click hands the sticker's params, or null while its GIF is not loaded yet, to onStickerClick.
 */
internal class StickersAdapter(
    private val imageLoader: ImageLoader,
    private val onStickerClick: (StickerEffectParams?) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var stickers: List<StickerState> = emptyList()
    /**
     * Side of the square cells in pixels; 0 keeps the size that item_sticker sets.
     */
    private var itemWidth = 0

    /**
     * Rebinds every cell so that the new width is applied.
     */
    fun setItemWidth(width: Int) {
        itemWidth = width
        notifyDataSetChanged()
    }

    fun setStickers(items: List<StickerState>) {
        stickers = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = stickers.size

    override fun getItemViewType(position: Int): Int =
        if (stickers[position] is StickerState.StickerLoading) VIEW_TYPE_LOADING else VIEW_TYPE_STICKER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_LOADING) {
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_sticker_loading, parent, false)) {}
        } else {
            StickerViewHolder(inflater.inflate(R.layout.item_sticker, parent, false) as ImageView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = stickers[position]
        // Only a success state in a sticker cell is bound; any other pairing leaves the cell
        // unchanged.
        if (holder is StickerViewHolder && item is StickerState.StickerSuccess) holder.bind(item)
    }

    private inner class StickerViewHolder(private val imageView: ImageView) : RecyclerView.ViewHolder(imageView) {
        init {
            imageView.setOnClickListener { onStickerClick(StickerEffectParams.fromView(it)) }
        }

        fun bind(item: StickerState.StickerSuccess) {
            if (itemWidth > 0) {
                imageView.layoutParams = imageView.layoutParams.apply { width = itemWidth; height = itemWidth }
            }
            // Clearing the GIF tag and the image first stops a recycled cell from showing, or
            // handing out, the previous sticker while the new preview loads.
            imageView.setTag(R.id.gifDrawableTag, null)
            imageView.setTag(R.id.stickerTag, item.sticker)
            imageView.setImageDrawable(null)
            // A load can finish after the cell has been rebound. The drawable is stored only if
            // stickerTag still equals this sticker.
            imageLoader.loadInto(imageView, Uri.parse(item.sticker.previewUrl)) { drawable ->
                if (imageView.getTag(R.id.stickerTag) == item.sticker) {
                    imageView.setTag(R.id.gifDrawableTag, drawable)
                }
            }
        }
    }

    private companion object {
        const val VIEW_TYPE_STICKER = 1
        const val VIEW_TYPE_LOADING = 3
    }
}
