/*
 * Gives every RecyclerView item the same margins, each half of the given offset.
 */
package app.editor4

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class OffsetItemDecoration(
    private val offset: Offset,
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        // Neighbours each add half, so a left and right of 16 give an 8 plus 8 = 16 gap between
        // items.
        outRect.set(
            offset.left / 2,
            offset.top / 2,
            offset.right / 2,
            offset.bottom / 2,
        )
    }
}
