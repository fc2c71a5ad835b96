/*
 * Provides the DiffUtil callback for effect lists. Because both checks use full equality, an item
 * that changed is diffed as a removal plus an insertion, never as an in-place change.
 */
package app.ui.adapters

import androidx.recyclerview.widget.DiffUtil
import gallery.EffectItem

/**
 * Item callback that compares two EffectItems by equality
 */
object EffectDiffCallbacks {
    val itemCallback: DiffUtil.ItemCallback<EffectItem> = object : DiffUtil.ItemCallback<EffectItem>() {
        override fun areItemsTheSame(oldItem: EffectItem, newItem: EffectItem): Boolean =
            oldItem == newItem

        override fun areContentsTheSame(oldItem: EffectItem, newItem: EffectItem): Boolean =
            oldItem == newItem
    }
}
