/*
 * Shows a list of typefaces with each row drawn in its own typeface, and keeps one selected row
 * whose view is marked activated. Bind stores the item in the row's tag, so a click reports the
 * item now bound to that row to the callback. The selection changes only through the public select
 * methods, which all go through updateSelection to redraw the old and new rows.
 */
package app.captions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import app.editor5.R.layout as LayoutIds
import app.textoverlay.TextOnVideoTypeface
import app.ui.BaseViewHolder
import files.setOnClick

internal class TypefaceAdapter(
    private val onTypefaceSelected: (TextOnVideoTypeface) -> Unit
) : ListAdapter<TextOnVideoTypeface, TypefaceAdapter.TypefaceViewHolder>(TypefaceDiffCallback()) {
    /**
     * -1 means nothing selected yet; updateSelection then skips redrawing an old row.
     */
    private var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypefaceViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return TypefaceViewHolder(inflater.inflate(LayoutIds.typeface_item, parent, false))
    }

    override fun onBindViewHolder(holder: TypefaceViewHolder, position: Int) {
        holder.bind(currentList[position])
    }

    inner class TypefaceViewHolder(
        view: View
    ) : BaseViewHolder<TextOnVideoTypeface>(view) {
        init {
            itemView.setOnClick {
                onTypefaceSelected(it.tag as TextOnVideoTypeface)
            }
        }

        override fun bind(item: TextOnVideoTypeface) {
            itemView.tag = item
            val textView = itemView as AppCompatTextView
            textView.typeface = item.typeface
            textView.text = item.name
            // Uses the first index in the list equal to the item, not the holder's adapter
            // position.
            textView.isActivated = currentList.indexOf(item) == selectedPosition
        }
    }

    /**
     * Moves the selection to row 0 rather than back to -1; an empty list leaves it unchanged.
     */
    fun clearSelection() {
        if (currentList.isNotEmpty()) {
            updateSelection(0)
        }
    }

    fun selectPosition(position: Int) {
        // Positions at or past the list size are ignored.
        if (position < currentList.size) {
            updateSelection(position)
        }
    }

    fun selectTypeface(typeface: TextOnVideoTypeface) {
        // A typeface not in the list falls back to row 0.
        updateSelection(currentList.indexOfFirst { it == typeface }.let { if (-1 == it) 0 else it })
    }

    private fun updateSelection(newPos: Int) {
        val oldPos = selectedPosition
        // The old row is redrawn so that it loses its activated state.
        if (oldPos > -1) notifyItemChanged(oldPos)
        selectedPosition = newPos
        notifyItemChanged(newPos)
    }

    fun getSelectedPosition(): Int {
        return selectedPosition
    }
}

private class TypefaceDiffCallback : DiffUtil.ItemCallback<TextOnVideoTypeface>() {
    override fun areItemsTheSame(
        oldItem: TextOnVideoTypeface,
        newItem: TextOnVideoTypeface
    ): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(
        oldItem: TextOnVideoTypeface,
        newItem: TextOnVideoTypeface
    ): Boolean {
        return oldItem == newItem
    }
}
