/*
 * Shows a list of ButtonItem rows in a RecyclerView and passes taps on them to the onActionClick
 * callback. The full list is kept in buttons, and visibleButtons is derived from it. Items whose
 * action has visibilityMode 2 are dropped unless the edit action is visible. Every change goes
 * through setButtons, which recomputes visibleButtons and redraws all rows. The enable setters
 * rebuild the list from item copies instead of changing items in place. Each bound row carries its
 * item in its tag. One shared click listener reads that tag and blocks all clicks for 300 ms after
 * a tap.
 */
package app.editor5

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.timeline2.TimelineAction as EditorAction
import app.actions.BaseAction as ButtonAction
import app.buttons.ButtonItem
import app.ui.BaseViewHolder
import androidx.core.os.postDelayed
import files.resolveIcon
import files.setDebouncedClickListener

class ActionButtonAdapter(
    buttons: List<ButtonItem>,
    private val onActionClick: (ButtonAction) -> Unit
) : RecyclerView.Adapter<ActionButtonAdapter.ButtonViewHolder>() {


    /**
     * Holds the full list; visibleButtons is always recomputed from it, so callers must change
     * buttons through setButtons for the rows to update.
     */
    private var buttons: List<ButtonItem> = emptyList()
    private var visibleButtons: List<ButtonItem> = emptyList()
    /**
     * One flag for the whole adapter, so a tap on any row also blocks taps on every other row
     * until it is re-enabled.
     */
    private var clickEnabled = true
    private var editActionVisible = false

    private val itemClickListener: (View) -> Unit = { view ->
        val item = view.tag as? ButtonItem
        if (item != null && isClickEnabled()) {
            // Clicks are blocked before the callback runs, so a second tap on any button within
            // 300 ms is dropped even if the callback is slow.
            blockClicksFor(view.handler, 300L)
            onActionClick(item.action)
        }
    }

    fun isClickEnabled(): Boolean {
        return clickEnabled
    }

    /**
     * The re-enable step is posted on the tapped view's handler, so it runs on that thread once ms
     * milliseconds have passed.
     */
    private fun blockClicksFor(handler: Handler, ms: Long) {
        setClickEnabled(false)
        handler.postDelayed(ms) {
            setClickEnabled(true)
        }
    }

    private fun updateVisibleButtons() {
        visibleButtons = filterVisibleButtons(editActionVisible)
        notifyDataSetChanged()
    }

    private fun filterVisibleButtons(editActionVisible: Boolean): List<ButtonItem> {
        return if (editActionVisible) {
            buttons
        } else {
            // Kind 2 marks the edit action
            buttons.filter { it.action.visibilityMode != 2 }
        }
    }

    override fun getItemCount(): Int = visibleButtons.size

    override fun onBindViewHolder(holder: ButtonViewHolder, position: Int) {
        holder.bind(visibleButtons[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_action_button, parent, false)
        return ButtonViewHolder(v)
    }

    /**
     * Runs after the fields above are initialised, so the constructor list replaces the empty
     * default and visibleButtons is computed once.
     */
    init {
        setButtons(buttons)
    }

    fun setButtons(value: List<ButtonItem>) {
        this.buttons = value
        updateVisibleButtons()
    }

    fun setClickEnabled(value: Boolean) {
        this.clickEnabled = value
    }

    /**
     * Enables each edit button whose action is in [enabledButtonActions].
     */
    fun updateEnabledActions(enabledButtonActions: List<ButtonAction>) {
        // Only mode-2 items change. For example, if the mode-2 items are A and B and the argument
        // is [A], A becomes enabled and B disabled. Membership uses equals on the actions.
        setButtons(
            buttons.map { item ->
                item.copy(
                    enabled = if (item.action.visibilityMode == 2) {
                        item.action in enabledButtonActions
                    } else {
                        item.enabled
                    }
                )
            }
        )
    }

    fun setEditActionEnabled(value: Boolean) = setButtons(
        buttons.map { item ->
            item.copy(
                enabled = if (item.action.visibilityMode == 2) {
                    value
                } else {
                    item.enabled
                }
            )
        }
    )

    fun setEditActionVisible(value: Boolean) {
        editActionVisible = value
        updateVisibleButtons()
    }

    /**
     * The AddEffect check comes first, so that action stays enabled even when its visibilityMode
     * is 1 and value is false.
     */
    fun setFeatureActionEnabled(value: Boolean) = setButtons(
        buttons.map { item ->
            item.copy(
                enabled = when {
                    item.action is EditorAction.AddEffect -> true
                    item.action.visibilityMode == 1 -> value
                    else -> item.enabled
                }
            )
        }
    )

    companion object {}

    inner class ButtonViewHolder(itemView: View) : BaseViewHolder<ButtonItem>(itemView) {

        /**
         * Per-holder cache, so each id is looked up with findViewById once per recycled view.
         */
        val viewCache: MutableMap<Int, View> = LinkedHashMap()

        init {
            itemView.setDebouncedClickListener(onClick = itemClickListener)
        }

        override fun bind(data: ButtonItem) {
            (findCachedView(R.id.icon) as ImageView).setImageResource(
                resolveIcon(
                    context = view.context,
                    resId = data.action.iconAttrResId
                )
            )
            (findCachedView(R.id.title) as AppCompatTextView).text =
                itemView.context.getString(data.action.nameResId)

            // Modes 1 and 2 mirror the item's enabled flag, and mode 3 is always shown as enabled.
            // Any other mode leaves both flags untouched.
            when (data.action.visibilityMode) {
                1, 2 -> {
                    itemView.isEnabled = data.enabled
                    itemView.isActivated = data.enabled
                }
                3 -> {
                    itemView.isEnabled = true
                    itemView.isActivated = true
                }
                else -> {}
            }
            // itemClickListener reads this tag to find which item was tapped.
            itemView.tag = data
        }

        fun findCachedView(id: Int): View? {
            // A null lookup result is not stored, so a missing id is searched again on every call.
            return viewCache[id] ?: view.findViewById<View?>(id)?.also {
                viewCache[id] = it
            }
        }
    }
}
