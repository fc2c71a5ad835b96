/*
 * Provides TransitionAdapter's DiffUtil callback. Two providers are the same row when their clazz
 * values are equal.
 */
package app.picker.ui

import androidx.recyclerview.widget.DiffUtil
import app.draft2.CheckableData
import com.fenriro.sdk.core.effects.h_2
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider

internal object TransitionDiff {
    
    private val ITEM_CALLBACK = object : DiffUtil.ItemCallback<CheckableData<TransitionEffectProvider<h_2>>>() {
        override fun areContentsTheSame(
            oldItem: CheckableData<TransitionEffectProvider<h_2>>,
            newItem: CheckableData<TransitionEffectProvider<h_2>>
        ): Boolean {
            // Only the checked flag counts as content. A provider whose other fields change while
            // its clazz and checked stay the same does not get its tile rebound.
            return oldItem.checked == newItem.checked
        }
        
        override fun areItemsTheSame(
            oldItem: CheckableData<TransitionEffectProvider<h_2>>,
            newItem: CheckableData<TransitionEffectProvider<h_2>>
        ): Boolean {
            return oldItem.data.clazz == newItem.data.clazz
        }
    }
    
    internal fun getItemCallback() = ITEM_CALLBACK
}
