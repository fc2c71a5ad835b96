/*
 * Shows edit tools as checkable rows with an icon and a title, and hands a tapped tool to
 * onActionClicked. ListAdapter diffs each submitted list with ActionDiff's callback.
 * onBindViewHolder passes the item at the position to the holder's bind, which also stores the
 * tool in the row's tag so the shared click listener can read it back. One clickEnabled flag is
 * shared by all rows, so a tap on any row locks taps on every row until the delayed reset runs.
 */
package app.picker.ui

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.ListAdapter
import app.draft2.CheckableData
import app.editor3.EditTool
import app.picker.R
import app.ui.BaseViewHolder
import files.inflater
import files.runDelayed
import files.setClickListener

internal class ActionAdapter(private val onActionClicked: (EditTool) -> Unit) :
    ListAdapter<CheckableData<EditTool>, BaseViewHolder<CheckableData<EditTool>>>(
        ActionDiff.getItemCallback()
    ) {
    
    /**
     * Shared by every holder of this adapter. The click listener ignores taps while it is false,
     * and suspendClicks sets it back to true.
     */
    private var clickEnabled: Boolean = true
    
    // Blocks clicks until 300 ms have passed
    private fun suspendClicks(handler: Handler) {
        clickEnabled = false
        handler.runDelayed(300L) { clickEnabled = true }
    }
    
    /**
     * One listener instance is set on every row in ActionHolder's init. It reads the tool from the
     * tapped view's tag, which bind sets, and does nothing if the tag is not an EditTool, as
     * before the first bind.
     */
    private val clickListener: (View) -> Unit = { view ->
        if (clickEnabled) {
            // Clicks are locked before the tag is read, so even a tap on an untagged row starts
            // the pause.
            suspendClicks(view.handler)
            val action = view.tag as? EditTool
            if (action != null) {
                onActionClicked.invoke(action)
            }
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<CheckableData<EditTool>> {
        val itemView = parent.context.inflater.inflate(R.layout.picker_item_action, parent, false)
        return ActionHolder(itemView)
    }
    
    override fun onBindViewHolder(holder: BaseViewHolder<CheckableData<EditTool>>, position: Int) {
        val item = currentList[position]
        holder.bind(item)
    }
    
    private inner class ActionHolder(itemView: View) : BaseViewHolder<CheckableData<EditTool>>(itemView) {
        
        /**
         * Per-holder cache keyed by view id, filled lazily by getCachedView.
         */
        private val viewCache: MutableMap<Int, View> = LinkedHashMap()
        
        init {
            // Attached once per holder, not on each bind, so rebinding never stacks listeners.
            itemView.setClickListener(onClick = clickListener)
        }
        
        override fun bind(action: CheckableData<EditTool>) {
            // The activated state marks the checked tool, so the layout can style the selected
            // row.
            itemView.isActivated = action.checked
            getCachedView<ImageView>(R.id.action_icon).setImageResource(action.data.iconResId)
            getCachedView<AppCompatTextView>(R.id.action_title).text = itemView.context.getString(action.data.nameResId)
            // Must be set on every bind: a recycled row would otherwise report the tool it showed
            // before.
            itemView.tag = action.data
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
    
    companion object
}
