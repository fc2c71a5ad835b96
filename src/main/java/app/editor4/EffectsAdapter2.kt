/*
 * Shows InterestData items as tinted text rows in a RecyclerView and reports taps through
 * onItemClick. onCreateViewHolder inflates the effect item layout into an EffectViewHolder, and
 * onBindViewHolder passes it the item at its position. bind then sets the label, tints the first
 * compound drawable and attaches the click listener. On a tap, the item is looked up again by
 * adapter position rather than taken from the value given to bind.
 */
package app.editor4

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import app.editor3.InterestData
import files.layoutInflater
import app.resources.R.color as ColorRes
import app.resources.R.layout as DraftLayouts
import app.ui.BaseViewHolder

/**
 * Items are diffed with interestDiffCallback, where equal InterestData counts as the same item.
 */
class EffectsAdapter2 : ListAdapter<InterestData, BaseViewHolder<InterestData>>(interestDiffCallback) {

    /**
     * Starts as a no-op, and each tap reads the current value, so assigning a new handler later
     * takes effect on the next tap.
     */
    var onItemClick: (data: InterestData) -> Unit = {}

    override fun onBindViewHolder(holder: BaseViewHolder<InterestData>, position: Int) {
        val itemData = currentList[position]
        holder.bind(itemData)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): BaseViewHolder<InterestData> {
        return parent.context
            .layoutInflater
            .inflate(DraftLayouts.effectItem, parent, false)
            .let { view ->
                EffectViewHolder(view)
            }
    }

    inner class EffectViewHolder(itemView: View) :
        BaseViewHolder<InterestData>(itemView) {

        private fun handleClick(view: View) {
            // adapterPosition can be -1 or out of range after a list update; getOrNull then gives
            // null and the tap is dropped.
            val bindingItem = currentList.getOrNull(adapterPosition) ?: return
            onItemClick.invoke(bindingItem)
        }

        override fun bind(data: InterestData) {

            (itemView as AppCompatTextView).apply {
                text = data.interest
                compoundDrawables[0].colorFilter =
                    PorterDuffColorFilter(
                        ContextCompat.getColor(itemView.context, ColorRes.iconTint),
                        PorterDuff.Mode.SRC_ATOP,
                    )

                setOnClickListener { view ->
                    handleClick(view)
                }
            }
        }
    }
}
