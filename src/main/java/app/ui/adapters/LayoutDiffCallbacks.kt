/*
 * Provides the DiffUtil callback for checkable layout lists. Both checks compare whole wrappers,
 * so a wrapper that differs from its old value is diffed as a removal plus an insertion, never as
 * an in-place update.
 */
package app.ui.adapters

import androidx.recyclerview.widget.DiffUtil
import gallery.LayoutItem
import app.draft2.CheckableData

/**
 * Item callback that compares two checkable LayoutItems by equality
 */
object LayoutDiffCallbacks {
    val itemCallback: DiffUtil.ItemCallback<CheckableData<LayoutItem>> =
        object : DiffUtil.ItemCallback<CheckableData<LayoutItem>>() {
            override fun areItemsTheSame(oldItem: CheckableData<LayoutItem>,
                                         newItem: CheckableData<LayoutItem>): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: CheckableData<LayoutItem>,
                                            newItem: CheckableData<LayoutItem>): Boolean {
                return oldItem == newItem
            }
        }
}
