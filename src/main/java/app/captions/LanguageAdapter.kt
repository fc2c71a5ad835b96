/*
 * Lists languages with a checkbox and a coloured label that reflect each item's selection, and
 * reports taps through itemSelected. Each bind reads everything from the LanguageItem, so
 * selection changes show only after a new list is submitted.
 */
package app.captions

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.captions.databinding.LanguageItemBinding
import app.captions.model.LanguageItem
import app.editor5.R.color as DrawableIds

class LanguageAdapter(
    val itemSelected: (languageItem: LanguageItem) -> Unit
) : ListAdapter<LanguageItem, LanguageAdapter.LanguageViewHolder>(LanguageDiffCallback()) {

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val languageItem = getItem(position)
        holder.bindLanguage(languageItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val binding = LanguageItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return LanguageViewHolder(binding)
    }

    inner class LanguageViewHolder(private val binding: LanguageItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bindLanguage(languageItem: LanguageItem) {
            with(binding) {
                languageTV.setText(languageItem.language.resId)
                val textColor = if (languageItem.isSelected) {
                    ContextCompat.getColor(languageTV.context, DrawableIds.selectedTextColor)
                } else {
                    ContextCompat.getColor(languageTV.context, DrawableIds.defaultTextColor)
                }
                languageTV.setTextColor(textColor)
                checkBox.isChecked = languageItem.isSelected
                // The listener captures the item bound now, so a tap hands back that item with the
                // isSelected value it had at bind time.
                binding.root.setOnClickListener {
                    itemSelected(languageItem)
                }
            }
        }
    }

    private class LanguageDiffCallback : DiffUtil.ItemCallback<LanguageItem>() {
        /**
         * Rows match only when the items are equal as a whole.
         */
        override fun areItemsTheSame(oldItem: LanguageItem, newItem: LanguageItem): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: LanguageItem, newItem: LanguageItem): Boolean {
            // Contents are the same when both items refer to the same language instance;
            // isSelected is not compared here.
            return oldItem.language === newItem.language
        }

        override fun getChangePayload(oldItem: LanguageItem, newItem: LanguageItem): Any? {
            // The true payload reaches the base adapter's payload overload, which this class does
            // not override, so it still leads to a full bindLanguage.
            return if (oldItem.isSelected != newItem.isSelected) true else null
        }
    }
}
