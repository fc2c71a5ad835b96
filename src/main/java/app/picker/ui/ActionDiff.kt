/*
 * Supplies ActionAdapter's single DiffUtil callback. Two entries are the same row when their tools
 * share nameResId. A row counts as unchanged only when the whole CheckableData is equal, so
 * flipping checked rebinds it.
 */
package app.picker.ui

import androidx.recyclerview.widget.DiffUtil
import app.draft2.CheckableData
import app.editor3.EditTool

internal object ActionDiff {
    
    private val ITEM_CALLBACK = object : DiffUtil.ItemCallback<CheckableData<EditTool>>() {
        override fun areContentsTheSame(
            oldItem: CheckableData<EditTool>,
            newItem: CheckableData<EditTool>
        ): Boolean {
            return oldItem == newItem
        }
        
        override fun areItemsTheSame(
            oldItem: CheckableData<EditTool>,
            newItem: CheckableData<EditTool>
        ): Boolean {
            return oldItem.data.nameResId == newItem.data.nameResId
        }
    }
    
    internal fun getItemCallback() = ITEM_CALLBACK
}
