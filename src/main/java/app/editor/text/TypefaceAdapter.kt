/*
 * Lists TextOnVideoTypeface entries, each drawn in its own typeface with its name, and tracks one
 * highlighted position. selectTypeface moves the highlight by notifying both the old and new rows,
 * and bind activates the row whose index matches. selectedTypefaceIndex and selectedFontName read
 * that position back. A tap passes the bound typeface, kept in the view's tag, to
 * onTypefaceSelected, and the tap does not move the highlight.
 */
package app.editor.text

import app.ui.BaseViewHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import files.onClick
import app.textoverlay.TextOnVideoTypeface
import veui.R

internal class TypefaceAdapter(
    private val onTypefaceSelected: (TextOnVideoTypeface) -> Unit
) : ListAdapter<TextOnVideoTypeface, TypefaceAdapter.TypefaceViewHolder>(
    typefaceDiffCallback
) {
    /**
     * Stays NO_POSITION (-1) until selectTypeface runs, so selectedTypefaceIndex is -1 and
     * selectedFontName is empty.
     */
    private var selectedPosition = RecyclerView.NO_POSITION
    val selectedTypefaceIndex: Int
        get() = selectedPosition
    val selectedFontName: String
        get() = currentList.getOrNull(selectedPosition)?.name.orEmpty()

    private fun setSelectedPosition(position: Int) {
        if (selectedPosition > RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition)
        }
        selectedPosition = position
        notifyItemChanged(selectedPosition)
    }

    fun selectTypeface(typeface: TextOnVideoTypeface) {
        // A typeface not in the list falls back to position 0 instead of clearing the highlight.
        setSelectedPosition(currentList.indexOfFirst { it == typeface }.coerceAtLeast(0))
    }

    override fun onBindViewHolder(holder: TypefaceViewHolder, position: Int) {
        holder.bind(currentList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypefaceViewHolder {
        return LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_text_typeface, parent, false)
            .let(::TypefaceViewHolder)
    }

    internal inner class TypefaceViewHolder(rootView: View) : BaseViewHolder<TextOnVideoTypeface>(rootView) {
        init {
            itemView.onClick { onTypefaceSelected(it.tag as TextOnVideoTypeface) }
        }

        override fun bind(data: TextOnVideoTypeface) {
            itemView.tag = data
            (itemView as AppCompatTextView).apply {
                typeface = data.typeface
                text = data.name
                // Equality drives both indexOf and the diff callback, so equal entries share one
                // activation state.
                isActivated = currentList.indexOf(data) == selectedPosition
            }
        }
    }
}
