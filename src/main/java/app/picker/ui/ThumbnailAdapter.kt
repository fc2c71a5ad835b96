/*
 * Shows video ranges as thumbnails with a duration label and a border on the checked one, and
 * reports a tapped row's adapter position to onThumbClicked. Lists are diffed with ThumbnailDiff,
 * whose change payload sends a check change to the three-argument onBindViewHolder, which rebinds
 * from the payload item. Stable ids come from the media uuid's hash, so RecyclerView can keep rows
 * matched across updates.
 */
package app.picker.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import app.draft2.CheckableData
import app.draft2.DurationFormatter2
import app.effects.media.ImageLoader
import app.picker.R
import app.ui.BaseViewHolder
import app.video.VideoRecordRange
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import files.inflater
import files.setClickListener

internal class ThumbnailAdapter(
    private val imageLoader: ImageLoader,
    private val durationFormatter: DurationFormatter2,
    private val onThumbClicked: (Int) -> Unit
) : ListAdapter<CheckableData<VideoRecordRange>, ThumbnailAdapter.ThumbnailHolder>(
    ThumbnailDiff.getItemCallback()
) {
    init {
        // Set in init because RecyclerView refuses this change once the adapter has observers.
        // getItemId supplies the ids.
        setHasStableIds(true)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailHolder {
        val view = parent.context.inflater.inflate(R.layout.picker_item_stub, parent, false)
        return ThumbnailHolder(view)
    }
    
    override fun onBindViewHolder(holder: ThumbnailHolder, position: Int) {
        val item = currentList[position]
        holder.bind(item)
    }
    
    override fun onBindViewHolder(
        holder: ThumbnailHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Payloads from ThumbnailDiff.getChangePayload are the new items. When several are queued,
        // only the first is bound. An empty list, or one with no such item, falls through to
        // super, which does a full bind.
        val bundles = payloads.filterIsInstance<CheckableData<VideoRecordRange>>()
        val bundle = bundles.firstOrNull()
        if (bundle != null) {
            holder.bind(bundle)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }
    
    override fun getItemId(position: Int): Long {
        // The Int hash of the media uuid is widened to Long, so the id stays the same when only
        // checked changes.
        return currentList[position].data.mediaId.uuid.hashCode().toLong()
    }
    
    inner class ThumbnailHolder(view: View) :
        BaseViewHolder<CheckableData<VideoRecordRange>>(view) {
        
        private val viewCache: MutableMap<Int, View> = LinkedHashMap()
        
        override fun bind(data: CheckableData<VideoRecordRange>) {
            // The border is drawn only around the checked thumbnail.
            getCachedView<BorderedImageView>(R.id.thumbImageView).drawBorder =
                data.checked
            
            val record = data.data
            
            // The label shows the range's play length, formatted from milliseconds.
            getCachedView<TextView>(R.id.duration).text = durationFormatter.format(record.playLengthMs)
            
            imageLoader.loadThumbnail(
                getCachedView<BorderedImageView>(R.id.thumbImageView),
                record.sourceUri
            )
            
            // The image is turned by the record's rotation angle, in degrees as a Float.
            getCachedView<BorderedImageView>(R.id.thumbImageView).rotation = record.rotation.angle.toFloat()
            
            // The listener is replaced on each bind. It reads adapterPosition at tap time, so it
            // reports the row's current position rather than the one at bind time.
            getCachedView<BorderedImageView>(R.id.thumbImageView).setClickListener {
                onThumbClicked(adapterPosition)
            }
        }
        
        // Looks a view up in the item layout once and reuses it on later binds
        @Suppress("UNCHECKED_CAST")
        fun <T : View> getCachedView(id: Int): T {
            var view = viewCache[id]
            if (view == null) {
                view = itemView?.findViewById(id)
                if (view != null) {
                    viewCache[id] = view
                }
            }
            return view as T
        }
    }
}
