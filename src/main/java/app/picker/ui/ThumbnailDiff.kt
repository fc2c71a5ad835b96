/*
 * Provides ThumbnailAdapter's DiffUtil callback. Rows match by mediaId, and a row is unchanged
 * only when the whole CheckableData is equal.
 */
package app.picker.ui

import androidx.recyclerview.widget.DiffUtil
import app.draft2.CheckableData
import app.video.VideoRecordRange

internal object ThumbnailDiff {
    
    private val ITEM_CALLBACK = object : DiffUtil.ItemCallback<CheckableData<VideoRecordRange>>() {
        override fun areContentsTheSame(
            oldItem: CheckableData<VideoRecordRange>,
            newItem: CheckableData<VideoRecordRange>
        ): Boolean {
            return oldItem == newItem
        }
        
        override fun areItemsTheSame(
            oldItem: CheckableData<VideoRecordRange>,
            newItem: CheckableData<VideoRecordRange>
        ): Boolean {
            return oldItem.data.mediaId == newItem.data.mediaId
        }
        
        override fun getChangePayload(
            oldItem: CheckableData<VideoRecordRange>,
            newItem: CheckableData<VideoRecordRange>
        ): CheckableData<VideoRecordRange>? {
            // When checked differs, the new item becomes the payload, and the adapter binds from
            // it directly. For any other content change, null leaves an empty payload list, which
            // leads to a full bind.
            if (oldItem.checked != newItem.checked) {
                return newItem
            }
            return null
        }
    }
    
    internal fun getItemCallback() = ITEM_CALLBACK
}
