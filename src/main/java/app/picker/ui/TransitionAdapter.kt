/*
 * Lists transition effect providers as checkable tiles with an icon and an optional title, and
 * passes the tapped provider to onTransitionSelected. ListAdapter diffs updates through
 * TransitionDiff. bind marks the checked tile by setting isActivated on its border and title, and
 * stores the provider in the clickable parent's tag. The click listener is attached once per
 * holder and reads that tag at tap time, so it acts on the provider last bound to that holder.
 */
package app.picker.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.ListAdapter
import app.draft2.CheckableData
import app.picker.R
import app.ui.BaseViewHolder
import com.fenriro.sdk.core.effects.h_2
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import files.setClickListener

internal class TransitionAdapter(
    private val onTransitionSelected: (TransitionEffectProvider<h_2>) -> Unit
) : ListAdapter<CheckableData<TransitionEffectProvider<h_2>>, BaseViewHolder<CheckableData<TransitionEffectProvider<h_2>>>>(
    TransitionDiff.getItemCallback()
) {
    init {
        // Enabled in init, before any observer is registered. Each id comes from getItemId.
        setHasStableIds(true)
    }
    
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder<CheckableData<TransitionEffectProvider<h_2>>> {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.picker_effect_item_stub, parent, false)
        return TransitionHolder(view)
    }
    
    override fun onBindViewHolder(
        holder: BaseViewHolder<CheckableData<TransitionEffectProvider<h_2>>>,
        position: Int
    ) {
        val item = getItem(position)
        holder.bind(item)
    }
    
    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        // The id is the provider's hashCode widened from Int to Long, so the check state does
        // not change it.
        return item.data.hashCode().toLong()
    }
    
    private inner class TransitionHolder(view: View) : BaseViewHolder<CheckableData<TransitionEffectProvider<h_2>>>(view) {
        
        private val viewCache: MutableMap<Int, View> = LinkedHashMap()
        
        init {
            // Looking the view up here fills the cache before the first bind. The listener stays
            // for the holder's whole life.
            getCachedView<LinearLayout>(R.id.transitionParent).setClickListener {
                // The safe cast checks only the raw TransitionEffectProvider type, since h_2 is
                // erased at runtime. A tap before the first bind finds no tag and is ignored.
                val provider = it.tag as? TransitionEffectProvider<h_2> ?: return@setClickListener
                onTransitionSelected.invoke(provider)
            }
        }
        
        override fun bind(data: CheckableData<TransitionEffectProvider<h_2>>) {
            val model = data.data
            
            // Activating both the border and the title lets the layout highlight the checked tile.
            getCachedView<FrameLayout>(R.id.icon_border).isActivated = data.checked
            getCachedView<AppCompatImageView>(R.id.icon).setImageResource(model.thumbRes)
            getCachedView<TextView>(R.id.transitionItemTitle).apply {
                // A titleRes of 0 means no title, so the label is hidden. Below, setText is
                // skipped because 0 is not a valid resource id.
                visibility = if (model.titleRes == 0) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                isActivated = data.checked
            }
            if (model.titleRes != 0) {
                getCachedView<TextView>(R.id.transitionItemTitle).setText(model.titleRes)
            }
            // Read back by the click listener set in init, so it must be refreshed on every bind.
            getCachedView<LinearLayout>(R.id.transitionParent).tag = model
        }
        
        // Looks a view up in the item layout once and reuses it on later binds
        @Suppress("UNCHECKED_CAST")
        fun <T : View> getCachedView(id: Int): T {
            var view = viewCache[id]
            if (view == null) {
                view = itemView?.findViewById(id)
                if (view != null) {
                    viewCache[id] = view
                }
            }
            return view as T
        }
    }
}
