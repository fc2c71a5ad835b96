package app.ui

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.sdk.core.effects.CheckableArEffect

/**
 * Utility object containing DiffUtil implementations
 */
object EffectDiffUtils {
    /**
     * DiffUtil callback for AR effects
     */
    class EffectDiffCallback : DiffUtil.ItemCallback<CheckableArEffect>() {

        /**
         * Compares the whole items
         */
        override fun areContentsTheSame(
            oldItem: CheckableArEffect,
            newItem: CheckableArEffect
        ) = oldItem == newItem

        /**
         * Compares the effect name and id of both items
         */
        override fun areItemsTheSame(
            oldItem: CheckableArEffect,
            newItem: CheckableArEffect
        ): Boolean =
            oldItem.a().name == newItem.a().name
                &&
                oldItem.a().id == newItem.a().id
    }

    /**
     * Single instance of the diff callback
     */
    val effectDiffCallback: EffectDiffCallback = EffectDiffCallback()
}
