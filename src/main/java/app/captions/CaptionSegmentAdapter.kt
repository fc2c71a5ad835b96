/*
 * Shows caption segments as text rows coloured by their checked flag, and gives the last row a
 * bottom margin so that row fills a given list height. The nested diff callback yields a true
 * payload when only the checked flag changes, and the payload overload answers it with a colour
 * update instead of a full bind. A full bind clears the row's vertical margins, sets the last
 * position's computed margin, then sets text and colour through the holder.
 */
package app.captions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.captions.databinding.CaptionSegmentItemBinding
import app.captions2.CaptionsData
import app.draft2.CheckableData
import app.editor5.R.dimen as DimenRes
import app.editor5.R.color as DrawableIds

class CaptionSegmentAdapter(
    private val heightOfList: Int
) : ListAdapter<CheckableData<CaptionsData>, CaptionSegmentAdapter.CaptionSegmentViewHolder>(
    CaptionSegmentDiffCallback()
) {
    override fun onBindViewHolder(holder: CaptionSegmentViewHolder, position: Int) {
        //Reset margin if view is recycled
        setVerticalMargins(holder.itemView, 0, 0)
        // Holders move between positions, so the reset above keeps a former last row from carrying
        // this margin to another position.
        if (position == itemCount - 1) {
            //Measure text here
            val textHeight = measureTextHeight(holder.binding.captionsSegment, getItem(position).data.text)

            // Vertical padding of a segment, in px
            val paddingTop = holder.binding.root.context.resources.getDimension(DimenRes.segmentPadding).toInt()

            // The last segment's bottom margin fills the rest of the list height
            val bottomMargin = heightOfList - textHeight - (paddingTop * 2)
            // For example, heightOfList 600, text height 40 and padding 10 give 600 - 40 - 20 =
            // 540 px; the result turns negative when the text and both paddings exceed
            // heightOfList.
            setVerticalMargins(holder.itemView, 0, bottomMargin)
        }

        val item = getItem(position)
        holder.bind(item)
    }

    override fun onBindViewHolder(
        holder: CaptionSegmentViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // The list is empty when getChangePayload returned null, meaning something besides the
        // checked flag changed; the base class then routes to the full bind above.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Only the first payload is read; any value other than true leaves the row untouched.
            if (payloads[0] == true) {
                //Text color change only
                holder.setTextColorSelected(getItem(position).checked)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CaptionSegmentViewHolder {
        val ll = LayoutInflater.from(parent.context)
        val binding = CaptionSegmentItemBinding.inflate(ll, parent, false)
        return CaptionSegmentViewHolder(binding)
    }

    inner class CaptionSegmentViewHolder(val binding: CaptionSegmentItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: CheckableData<CaptionsData>) {
            binding.captionsSegment.text = item.data.text
            setTextColorSelected(item.checked)
        }

        fun setTextColorSelected(isSelected: Boolean) {
            binding.captionsSegment.setTextColor(
                ContextCompat.getColor(
                    binding.root.context,
                    if (isSelected) DrawableIds.selectedTextColor else DrawableIds.defaultTextColor
                )
            )
        }
    }

    private class CaptionSegmentDiffCallback :
        DiffUtil.ItemCallback<CheckableData<CaptionsData>>() {
        /**
         * Changed caption data therefore counts as a different row, removed and inserted rather
         * than updated in place.
         */
        override fun areItemsTheSame(
            oldItem: CheckableData<CaptionsData>,
            newItem: CheckableData<CaptionsData>
        ): Boolean {
            // Rows match when their caption data is equal.
            return oldItem.data == newItem.data
        }

        override fun areContentsTheSame(
            oldItem: CheckableData<CaptionsData>,
            newItem: CheckableData<CaptionsData>
        ): Boolean {
            // Contents compare the whole wrappers, so a change in isChecked alone yields a
            // payload.
            return oldItem == newItem
        }

        override fun getChangePayload(
            oldItem: CheckableData<CaptionsData>,
            newItem: CheckableData<CaptionsData>
        ): Any? {
            return if (oldItem.checked != newItem.checked)
                true
            else null
        }
    }

    /**
     * Measures after setting the text, with neither dimension bounded, so the returned height is
     * not wrapped to the row's width.
     */
    private fun measureTextHeight(textView: TextView, text: String): Int {
        textView.text = text
        textView.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        return textView.measuredHeight
    }

    /**
     * Does nothing unless the layout params support margins; requestLayout applies the new values
     * on the next layout pass.
     */
    private fun setVerticalMargins(view: View, top: Int, bottom: Int) {
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            // Left and right margins are reset to 0
            params.setMargins(
                0, // left
                top, // top
                0, // right
                bottom  // bottom
            )
            view.requestLayout()
        }
    }
}
