/*
 * Shows drafts as rows, each with a thumbnail, a formatted name and an optional duration. Updates
 * are diffed with DraftDiff's callback. Each row's stable id is the draft's creation timestamp,
 * the same key that callback uses for identity. Each holder wires its two click listeners once,
 * when it is created. Bind stores the current draft in the row's tag, and the listeners read it
 * back at click time, so a recycled row reports the draft it now shows.
 */
package app.drafts

import a7.R.dimen as AppResources
import a7.R.id as DraftIds
import a7.R.layout as DraftLayouts
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.draft2.Draft
import app.draft2.DurationFormatter2
import app.editor3.DraftNameFormatter
import app.effects.media.ImageLoader
import app.ui.BaseViewHolder
import com.fenriro.sdk.core.ui.widget.RoundedImageView
import files.inflater
import files.onClick

internal class DraftListAdapter(
    private val imageLoader: ImageLoader,
    private val durationFormatter: DurationFormatter2,
    private val draftNameProvider: DraftNameFormatter,
    private val onItemClicked: (Draft) -> Unit,
    private val onOptionsClicked: (Draft, View) -> Unit
) : ListAdapter<Draft, BaseViewHolder<Draft>>(DraftDiff.diffCallback) {

    init {
        // Ids come from getItemId below, so each row's id is its draft's creation timestamp.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Draft> =
        DraftViewHolder(
            parent.context
                .inflater()
                .inflate(DraftLayouts.item_draft, parent, false)
        )

    override fun onBindViewHolder(holder: BaseViewHolder<Draft>, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemId(position: Int): Long {
        // Falls back to NO_ID when getItem yields null.
        return getItem(position)?.creationTimestampMs ?: RecyclerView.NO_ID
    }

    private inner class DraftViewHolder(view: View) : BaseViewHolder<Draft>(view) {

        init {
            // Before the first bind the tag holds no Draft, so a click at that point does nothing.
            itemView.findViewById<RoundedImageView>(DraftIds.draftItemThumbnailImage).onClick {
                (itemView.tag as? Draft)?.let(onItemClicked)
            }

            // The clicked options button is passed on as the view, which callers can use as a
            // popup anchor.
            itemView.findViewById<AppCompatImageView>(DraftIds.draftOptionsButton).onClick { view ->
                (itemView.tag as? Draft)?.let { draft -> onOptionsClicked(draft, view) }
            }
        }

        override fun bind(data: Draft) {
            itemView.findViewById<RoundedImageView>(DraftIds.draftItemThumbnailImage).also { drawablePreview ->
                imageLoader.loadThumbnail(
                    view = drawablePreview,
                    uri = data.preview.uri,
                    cornerRadiusPx = itemView.resources.getDimensionPixelSize(AppResources.draft_item_corner_radius)
                )
                // Applies the preview's stored rotation angle to the whole image view, in degrees.
                drawablePreview.rotation = data.preview.rotation.angle.toFloat()
            }

            itemView.findViewById<TextView>(DraftIds.draftItemName).text =
                draftNameProvider.formatName(data.sameDayIndex, data.creationTimestampMs)

            // A zero or negative duration clears the text, so a recycled row never keeps the
            // previous draft's duration.
            if (data.durationMs > 0L) {
                itemView.findViewById<TextView>(DraftIds.draftItemDuration).text = durationFormatter.format(data.durationMs)
            } else {
                itemView.findViewById<TextView>(DraftIds.draftItemDuration).text = ""
            }

            // The bound draft is kept on the item view for the click handlers
            itemView.tag = data
        }
    }
}
