/*
 * Diffs colour ids by value: equal Ints count as both the same row and unchanged content.
 */
package app.captions

import androidx.recyclerview.widget.DiffUtil

val intDiffCallback = object : DiffUtil.ItemCallback<Int>() {
    override fun areItemsTheSame(oldItem: Int, newItem: Int): Boolean =
        oldItem == newItem

    override fun areContentsTheSame(oldItem: Int, newItem: Int): Boolean =
        oldItem == newItem
}
