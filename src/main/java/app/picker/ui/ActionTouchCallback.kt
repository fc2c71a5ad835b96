/*
 * Connects ItemTouchHelper drag gestures to ActionCallback. A long press starts a drag, and
 * onSelectedChanged reports the held position as dragging. Each accepted reorder step goes through
 * onMove, and clearView reports the end of the drag. Dragging is allowed only while isSwipeEnabled
 * returns true, and only along the horizontal axis. Items can never be swiped away.
 */
package app.picker.ui

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class ActionTouchCallback(
    private val actionCallback: ActionCallback,
) : ItemTouchHelper.Callback() {
    companion object Companion

    interface ActionCallback {
        fun onMove(fromPosition: Int, toPosition: Int)
        fun onDragStateChanged(position: Int, dragging: Boolean)
        fun isSwipeEnabled(): Boolean
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // clearView runs once the drop has settled, so the end of a drag is reported here. The
        // position can be RecyclerView.NO_POSITION (-1) if the item has already left the adapter.
        actionCallback.onDragStateChanged(viewHolder.adapterPosition, false)
        return super.clearView(recyclerView, viewHolder)
    }

    /**
     * LEFT and RIGHT are passed as drag flags with zero swipe flags, so items move along a
     * horizontal list and are never swiped. Returning 0 turns off every gesture on the item.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return if (actionCallback.isSwipeEnabled()) {
            makeMovementFlags(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
        } else {
            0
        }
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val sourcePosition = source.adapterPosition
        val targetPosition = target.adapterPosition
        // A move is refused when it crosses view types or stays on the same position. The callback
        // therefore only sees real reorders within one view type.
        if (source.itemViewType != target.itemViewType || sourcePosition == targetPosition) {
            return false
        }

        actionCallback.onMove(sourcePosition, targetPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun interpolateOutOfBoundsScroll(
        recyclerView: RecyclerView,
        viewSize: Int,
        viewSizeOutOfBounds: Int,
        totalSize: Int,
        msSinceStartScroll: Long
    ): Int {
        // The edge scroll speed ignores how far and how long the view has overflowed. Past the end
        // edge it scrolls 10 px per step, and otherwise it scrolls 20 px back toward the start.
        return if (viewSizeOutOfBounds > 0) 10 else -20
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Only a non-idle state with a held view reports dragging=true. The idle transition
        // arrives with a null holder, and the end of the drag is left to clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
            actionCallback.onDragStateChanged(viewHolder.adapterPosition, true)
        }
        return super.onSelectedChanged(viewHolder, actionState)
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }
}
