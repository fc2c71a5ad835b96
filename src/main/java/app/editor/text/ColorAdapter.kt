/*
 * Shows a list of color resource ids as checkable swatches and tracks one highlighted position.
 * Items are compared by value through colorDiffCallback. selectColor moves the highlight by
 * notifying the old and new rows so each rebinds, and bindColor activates the swatch whose index
 * matches. A tap passes the bound resource id, kept in the view's tag, to onColorSelected, and the
 * tap does not move the highlight.
 */
package app.editor.text

import app.ui.BaseViewHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.veui.ui.widget.CheckableColorView
import files.onClick
import files.setMargins
import veui.R

internal class ColorAdapter(
    private val itemMargin: Int,
    private val onColorSelected: (Int) -> Unit
) : ListAdapter<Int, ColorAdapter.ColorViewHolder>(colorDiffCallback) {

    /**
     * Starts as NO_POSITION, so no swatch is activated until selectColor runs.
     */
    private var selectedPosition = RecyclerView.NO_POSITION
    val selectedColor: Int
        get() = selectedPosition

    private fun setSelectedPosition(position: Int) {
        // Clears the old highlight first. This is skipped while nothing has been selected yet.
        if (selectedPosition > RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition)
        }
        selectedPosition = position
        notifyItemChanged(selectedPosition)
    }

    fun selectColor(color: Int) {
        // A color missing from the list gives -1, which is coerced to 0, so the first swatch is
        // highlighted instead.
        setSelectedPosition(currentList.indexOfFirst { it == color }.coerceAtLeast(0))
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        holder.bindColor(currentList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        return LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_text_color, parent, false)
            .apply { setMargins(left = itemMargin, right = itemMargin) }
            .let(::ColorViewHolder)
    }

    internal inner class ColorViewHolder(rootView: View) : BaseViewHolder<Int>(rootView) {
        init {
            // bindColor sets the tag on every bind, so it holds the current item's resource id
            // when the row is tapped.
            itemView.onClick { onColorSelected(it.tag as Int) }
        }

        override fun bind(data: Int) {
            bindColor(data)
        }

        fun bindColor(textColor: Int) {
            itemView.tag = textColor
            (itemView as CheckableColorView).color = ContextCompat.getColor(itemView.context, textColor)
            // Compares the item's first index in the list, so duplicate colors would all show as
            // activated together.
            itemView.isActivated = currentList.indexOf(textColor) == selectedPosition
        }
    }
}
