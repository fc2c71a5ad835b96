package music.editor

import androidx.recyclerview.widget.DiffUtil
import model.EffectItem

object EffectDiffCallbacks {
    val callback = EffectDiffCallback()

    class EffectDiffCallback : DiffUtil.ItemCallback<EffectItem>() {

        override fun areContentsTheSame(oldItem: EffectItem, newItem: EffectItem): Boolean {
            return oldItem == newItem
        }

        // Same name and path means the same item. Any other difference only rebinds it in place.
        override fun areItemsTheSame(oldItem: EffectItem, newItem: EffectItem): Boolean {
            return oldItem.effect.info.name == newItem.effect.info.name
                    && oldItem.effect.info.path == newItem.effect.info.path
        }
    }
}
