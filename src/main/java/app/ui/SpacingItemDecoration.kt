/*
 * Gives items equal gaps: each item gets half the space on every side, and the list gets the other
 * half as padding.
 */
package app.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(space: Int) : RecyclerView.ItemDecoration() {
  /**
   * Integer division means space 15 gives 7, so the gaps are 14.
   */
  private val halfSpacing = space / 2

  override fun getItemOffsets(
    outRect: Rect,
    view: View,
    parent: RecyclerView,
    state: RecyclerView.State
  ) {
    // Padding is reset only when it differs, so later items skip it.
    if (parent.paddingLeft != halfSpacing) {
      parent.setPadding(halfSpacing, halfSpacing, halfSpacing, halfSpacing)
      parent.clipToPadding = false
    }

    outRect.top = halfSpacing
    outRect.bottom = halfSpacing
    outRect.left = halfSpacing
    outRect.right = halfSpacing
  }
}
