/*
 * Lists pickable captions as editable rows, keeping edited text per caption in captionTexts so it
 * survives rebinding. Rows match by id; when a matching row's contents differ, the diff callback
 * reports two flags, changed checked state and changed playing state. The payload overload applies
 * only the flagged updates and falls back to a full bind when neither is set. A full bind fills
 * the text, wires the click listeners to selectItem and playCaption, and applies editing and
 * play-icon state through the same holder methods the partial path uses.
 */
package app.captions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.captions.databinding.CaptionItemBinding
import app.captions.model.PickerItem
import app.captions2.CaptionsData
import app.draft2.CheckableData
import app.editor5.R.color as DrawableIds
import app.editor5.ImageDefaults
import app.ui2.addTextListener
import app.ui2.hideKeyboard
import app.ui2.setTextOf

class CaptionsAdapter(
    val selectItem: (item: PickerItem) -> Unit,
    val playCaption: () -> Unit,
) : ListAdapter<CheckableData<PickerItem>, CaptionsAdapter.CaptionViewHolder>(CaptionDiffCallback()) {

    /**
     * Texts edited by the user, keyed by caption
     */
    val captionTexts = mutableMapOf<CaptionsData, String>()

    override fun onBindViewHolder(holder: CaptionViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onBindViewHolder(holder: CaptionViewHolder, position: Int, payloads: MutableList<Any>) {
        // No payload, or no flag set, falls back to a full bind. Otherwise each payload's flags are
        // read by position: the first flags the editing state, the second the play icon.
        val flags = payloads.filterIsInstance<List<*>>()
        // Example: a row that only became checked yields [true, false], so just setEditing runs; a
        // change outside both flags yields [false, false] and a full bind.
        if (flags.none { it[0] == true || it[1] == true }) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            if (flags.any { it[0] == true }) {
                holder.setEditing(getItem(position).checked)
            }
            if (flags.any { it[1] == true }) {
                holder.setPlayIcon(getItem(position).data.isPlaying)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CaptionViewHolder {
        val ll = LayoutInflater.from(parent.context)
        val binding = CaptionItemBinding.inflate(ll, parent, false)
        return CaptionViewHolder(binding)
    }

    companion object {}

    inner class CaptionViewHolder(private val binding: CaptionItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: CheckableData<PickerItem>) {
            with(item.data.captions) {
                binding.captionsSegment.setTextOf(if (captionTexts.containsKey(this)) captionTexts[this]!! else text)
                binding.captionsSegment.addTextListener { captionTexts[this] = it }
            }
            setEditing(item.checked)
            setPlayIcon(item.data.isPlaying)
            // The row and the text field both forward clicks to selectItem with the item bound
            // here; the play button passes no row to playCaption.
            binding.root.setOnClickListener { selectItem(item.data) }
            binding.captionsSegment.setOnClickListener { selectItem(item.data) }
            binding.playButton.setOnClickListener { playCaption() }
        }

        fun setPlayIcon(isPlaying: Boolean) {
            binding.playButton.setImageResource(if (isPlaying) ImageDefaults.playingIcon else ImageDefaults.stoppedIcon)
        }

        /**
         * Leaving edit mode drops focus and hides the keyboard; entering it focuses the field and
         * puts the cursor after the last character. Only a row in edit mode can take focus by
         * touch and shows the play button, and background and text colour follow the same flag.
         */
        fun setEditing(isEditing: Boolean) {
            if (!isEditing) {
                binding.captionsSegment.clearFocus()
                binding.root.context.hideKeyboard(binding.captionsSegment)
            } else {
                binding.captionsSegment.requestFocus()
                binding.captionsSegment.setSelection(binding.captionsSegment.text.length)
            }
            binding.captionsSegment.isFocusableInTouchMode = isEditing
            binding.playButton.visibility = if (isEditing) View.VISIBLE else View.GONE
            binding.root.setBackgroundColor(
                ContextCompat.getColor(
                    binding.root.context,
                    if (isEditing) DrawableIds.selectedBackgroundColor else DrawableIds.defaultBackgroundColor
                )
            )
            binding.captionsSegment.setTextColor(
                ContextCompat.getColor(
                    binding.root.context,
                    if (isEditing) DrawableIds.selectedTextColor else DrawableIds.defaultTextColor
                )
            )
        }
    }

    private class CaptionDiffCallback : DiffUtil.ItemCallback<CheckableData<PickerItem>>() {
        override fun areItemsTheSame(
            oldItem: CheckableData<PickerItem>,
            newItem: CheckableData<PickerItem>
        ): Boolean {
            // Rows match by caption.
            return oldItem.data.id == newItem.data.id
        }

        override fun areContentsTheSame(
            oldItem: CheckableData<PickerItem>,
            newItem: CheckableData<PickerItem>
        ): Boolean {
            // A change in the editing or playing state is a content change.
            return oldItem == newItem
        }

        /**
         * DiffUtil calls this only for rows with equal ids and unequal contents, and several
         * payloads for one row are merged by the any checks in the payload overload.
         */
        override fun getChangePayload(
            oldItem: CheckableData<PickerItem>,
            newItem: CheckableData<PickerItem>
        ): Any? {
            // Both flags, so a row checked as it starts playing shows pause too.
            return listOf(oldItem.checked != newItem.checked, oldItem.data.isPlaying != newItem.data.isPlaying)
        }
    }
}
