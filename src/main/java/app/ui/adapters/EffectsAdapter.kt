/*
 * Shows effect items in cells sized as one of three columns of a given width and passes debounced
 * taps on a cell to a callback. On each bind, a holder stores its item in the view's tag. The
 * click listener, set once when the holder is created, reads that tag, so a click reports the item
 * bound at that moment.
 */
package app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.marginEnd
import androidx.core.view.marginStart
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.ListAdapter
import app.ui.BaseViewHolder
import com.fenriro.sdk.core.ui.widget.TitledImageView
import files.setDebouncedClickListener
import gallery.EffectItem
import resources.R.layout as LayoutRes

class EffectsAdapter constructor(
    private val widthOfLayout: Int,
    private val onActionClicked: (EffectItem) -> Unit
) : ListAdapter<EffectItem, BaseViewHolder<EffectItem>>(EffectDiffCallbacks.itemCallback) {

    init {
        this.setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<EffectItem>, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<EffectItem> {
        val view = LayoutInflater.from(parent.context).inflate(LayoutRes.item_effect, parent, false)

        // we set cell width to columns width minus gap(margin between cells)
        view.updateLayoutParams {
            // Example: a 1080px layout with 12px start and end margins gives 1080 / 3 - 12 - 12 =
            // 336px. Integer division drops any remainder.
            width = widthOfLayout / COLUMNS - view.marginStart - view.marginEnd
        }
        return EffectViewHolder(view)
    }

    /**
     * Ids come from the item's hash, matching the equality-based diffing.
     */
    override fun getItemId(position: Int) = getItem(position).hashCode().toLong()

    inner class EffectViewHolder(view: View) : BaseViewHolder<EffectItem>(view) {

        // The item layout's root must be a TitledImageView, or this cast throws.
        private val imageView = view as TitledImageView

        init {
            imageView.setDebouncedClickListener { clickedView ->
                val effect = clickedView.tag as? EffectItem ?: return@setDebouncedClickListener
                onActionClicked(effect)
            }
        }

        override fun bind(data: EffectItem) {
            with(imageView) {
                setImageResource(data.iconRes)
                setDescription(context.getString(data.stringRes))
                tag = data
            }
        }
    }

    companion object {
        private const val COLUMNS = 3
    }
}
