/*
 * Shows a row of colour swatches built from colour resource ids and tracks one selected position.
 * selectColor and clearSelection set that position and notify the old and new rows, whose rebind
 * sets isActivated on the swatch at the selected index. A tap passes the row's id to
 * onColorSelected without changing the selection itself.
 */
package app.captions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import app.editor5.R.layout as LayoutIds
import app.ui.BaseViewHolder
import com.fenriro.android.sdk.ve.timeline.captions.CaptionsCheckableColorView
import files.setClickListener
import files.setMargins

class ColorAdapter(
    private val itemMargin: Int,
    private val onColorSelected: (color: Int) -> Unit
) : ListAdapter<Int, ColorAdapter.ColorViewHolder>(intDiffCallback) {

    /**
     * Holds an index into currentList, not a colour; -1 means nothing has been selected yet.
     */
    private var selectedColor: Int = -1

    val selectedItem: Int?
        get() = currentList.getOrNull(selectedColor)

    val selectedPosition: Int
        get() = selectedColor

    fun getCheckedColor(): Int = getItem(selectedColor)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(LayoutIds.colorItem, parent, false).apply {
                setMargins(left = itemMargin, right = itemMargin)
            }
        return ColorViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        holder.bindColor(currentList[position])
    }

    private fun setSelectedColor(color: Int) {
        if (selectedColor > -1) {
            notifyItemChanged(selectedColor)
        }
        selectedColor = color
        notifyItemChanged(color)
    }

    fun clearSelection() {
        if (currentList.isNotEmpty()) {
            setSelectedColor(0)
        }
    }

    /**
     * Selects the first index holding colorToSelect, or index 0 when it is absent: for [a, b, c],
     * b gives 1 and an unknown id gives 0.
     */
    fun selectColor(colorToSelect: Int) {
        val selectedIndex = currentList.withIndex().find { (_, item) ->
            item == colorToSelect
        }?.index ?: 0

        setSelectedColor(selectedIndex)
    }

    inner class ColorViewHolder(rootView: View) :
        BaseViewHolder<Any>(rootView) {

        init {
            // The tag is set in bindColor, so a tap reports the id of whatever colour the holder
            // currently shows.
            itemView.setClickListener {
                onColorSelected(it.tag as Int)
            }
        }

        // Items are @ColorRes ids
        override fun bind(item: Any) {
            bindColor((item as Number).toInt())
        }

        fun bindColor(color: Int) {
            itemView.tag = color
            with(itemView as CaptionsCheckableColorView) {
                this.color = ContextCompat.getColor(context, color)
            }
            itemView.isActivated = currentList.indexOf(color) == selectedColor
        }

    }
}
