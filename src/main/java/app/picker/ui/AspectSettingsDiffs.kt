/*
 * Shares one DiffUtil item callback for CheckableData<AspectSettings>, in which both checks use
 * full equality.
 */
package app.picker.ui

import androidx.recyclerview.widget.DiffUtil
import app.draft2.CheckableData
import com.fenriro.sdk.ve.data.aspect.AspectSettings

object AspectSettingsDiffs {
    private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CheckableData<AspectSettings>>() {
        override fun areContentsTheSame(
            oldItem: CheckableData<AspectSettings>,
            newItem: CheckableData<AspectSettings>
        ): Boolean {
            return oldItem == newItem
        }

        // Because identity is full equality, any change that breaks equality makes DiffUtil treat
        // the row as removed and reinserted, not as updated.
        override fun areItemsTheSame(
            oldItem: CheckableData<AspectSettings>,
            newItem: CheckableData<AspectSettings>
        ): Boolean {
            return oldItem == newItem
        }
    }
    fun getDiffCallback(): DiffUtil.ItemCallback<CheckableData<AspectSettings>> {
        return DIFF_CALLBACK
    }
}
