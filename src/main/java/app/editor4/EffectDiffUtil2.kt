/*
 * Diff callback for InterestData lists that relies only on equals.
 */
package app.editor4

import androidx.recyclerview.widget.DiffUtil
import app.editor3.InterestData

val interestDiffCallback = object : DiffUtil.ItemCallback<InterestData>() {

    override fun areItemsTheSame(
        oldItem: InterestData,
        newItem: InterestData
    ): Boolean {
        // Identity is equality, so an item that is not equal to its old version is handled as
        // removed and inserted, not as changed.
        return oldItem == newItem
    }

    override fun areContentsTheSame(
        oldItem: InterestData,
        newItem: InterestData
    ): Boolean {
        return oldItem == newItem
    }
}
