/*
 * Lists layout options, each wrapped with a checked flag, and shows the checked state on the image
 * border and the label. Debounced taps on a row go to a callback with the unwrapped layout item.
 * Bind stores that item, not the wrapper, in the row's tag. The listener attached once per holder
 * reads it back from there.
 */
package app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import app.ui.BaseViewHolder
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import files.setDebouncedClickListener
import gallery.LayoutItem
import resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.draft2.CheckableData

class LayoutAdapter constructor(
    private val onLayoutClicked: (LayoutItem) -> Unit
) :
    ListAdapter<CheckableData<LayoutItem>, BaseViewHolder<CheckableData<LayoutItem>>>(
        LayoutDiffCallbacks.itemCallback
    ) {

    init {
        this.setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<CheckableData<LayoutItem>>, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): BaseViewHolder<CheckableData<LayoutItem>> {
        val view = LayoutInflater.from(parent.context).inflate(LayoutRes.item_pip_layout_setting, parent, false)
        return LayoutViewHolder(view)
    }

    /**
     * The id hashes the whole wrapper, which is consistent with the wrapper equality used for
     * diffing.
     */
    override fun getItemId(position: Int) = getItem(position).hashCode().toLong()

    inner class LayoutViewHolder(view: View) : BaseViewHolder<CheckableData<LayoutItem>>(view) {

        init {
            // Clicks anywhere on the parent row trigger the callback. A tag that is not a
            // LayoutItem, as before the first bind, is ignored.
            itemView.findViewById<LinearLayout>(IdRes.pipLayoutSettingParent)
                .setDebouncedClickListener { clickedView ->
                val layout = clickedView.tag as? LayoutItem ?: return@setDebouncedClickListener
                onLayoutClicked(layout)
            }
        }

        override fun bind(data: CheckableData<LayoutItem>) {
            val layoutItem = data.data
            // The checked flag drives both the image border and the label's selected state.
            itemView.findViewById<BorderedImageView>(IdRes.pipLayoutSettingImage).drawBorder = data.checked
            itemView.findViewById<BorderedImageView>(IdRes.pipLayoutSettingImage).setImageResource(layoutItem.iconRes)
            itemView.findViewById<TextView>(IdRes.pipLayoutSettingText).isSelected = data.checked
            itemView.findViewById<TextView>(IdRes.pipLayoutSettingText).setText(layoutItem.stringRes)
            itemView.findViewById<LinearLayout>(IdRes.pipLayoutSettingParent).tag = layoutItem
        }
    }
}
