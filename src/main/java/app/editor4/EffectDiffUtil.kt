/*
 * Item callback for effect lists: two items count as the same entry when both d() and g() match,
 * and as unchanged when they are equal.
 */
package app.editor4

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.sdk.core.effects.g_2

private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<g_2>() {
    override fun areItemsTheSame(oldItem: g_2, newItem: g_2) =
        oldItem.d() == newItem.d() && oldItem.g() == newItem.g()
    override fun areContentsTheSame(oldItem: g_2, newItem: g_2) = oldItem == newItem
}

val diffCallback: DiffUtil.ItemCallback<g_2>
    get() = DIFF_CALLBACK
