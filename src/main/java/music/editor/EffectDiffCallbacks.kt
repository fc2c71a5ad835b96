/*
 * Tells a ListAdapter's DiffUtil how to match effect list items: two items are the same entry when
 * their inner effect's d() and g() values both match, and unchanged only when the items are equal.
 */
package music.editor

import androidx.recyclerview.widget.DiffUtil
import effectlist.EffectListItem as EffectItem

object EffectDiffCallbacks {
    val callback = EffectDiffCallback()

    class EffectDiffCallback : DiffUtil.ItemCallback<EffectItem>() {

        override fun areContentsTheSame(oldItem: EffectItem, newItem: EffectItem): Boolean {
            return oldItem == newItem
        }

        override fun areItemsTheSame(oldItem: EffectItem, newItem: EffectItem): Boolean {
            return oldItem.effect.effect.d() == newItem.effect.effect.d()
                    && oldItem.effect.effect.g() == newItem.effect.effect.g()
        }
    }
}
