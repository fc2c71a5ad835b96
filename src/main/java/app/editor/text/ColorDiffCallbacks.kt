/*
 * Matches color entries by integer value for both identity and content, so a changed value counts
 * as a removal plus an insertion.
 */
package app.editor.text

import androidx.recyclerview.widget.DiffUtil

internal val colorDiffCallback = object : DiffUtil.ItemCallback<Int>() {
    override fun areItemsTheSame(oldItem: Int, newItem: Int): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: Int, newItem: Int): Boolean {
        return oldItem == newItem
    }
}
