/*
 * A paged color picker: colors are split into pages of countOnPage entries, and each page is built
 * as a ConstraintLayout holding one CheckableColorView per color, spread in a single horizontal
 * chain. Subclasses decide how each view shows its item through bindColorView. The selection is
 * kept as an index into the full list. A click or a call to selectItem updates that index and
 * calls notifyDataSetChanged, which rebuilds every page so the activated state is redrawn. Only a
 * click also reports the item through onItemSelected.
 */
package app.editor4

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.viewpager.widget.PagerAdapter
import app.resources.R
import com.fenriro.sdk.veui.ui.widget.CheckableColorView
import kotlin.math.ceil
import kotlin.math.min

/**
 * The pager adapter that connects the color picker data with its presentation.
 */
internal abstract class ColorPickerPagerAdapter<T>(
    private val colors: List<T>,
    private val countOnPage: Int,
) : PagerAdapter() {

    /**
     * Index into the whole colors list, not into a page; -1 means no item is activated.
     */
    private var selectedIndex = -1

    override fun instantiateItem(container: ViewGroup, position: Int): ConstraintLayout {
        val constraintLayout = ConstraintLayout(container.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // Page slice bounds, e.g. 10 colors with 4 per page: page 2 gives start 8 and end min(11,
        // 9) = 9, so the last page holds 2 views.
        val start = position * countOnPage
        val end = min(start + countOnPage - 1, colors.lastIndex)
        // Views are created in slice order, so their ids come out left to right for the chain
        // built below.
        colors.slice(start..end).mapIndexed { index, backgroundColor ->
            CheckableColorView(constraintLayout.context).apply {
                val size = resources.getDimensionPixelSize(R.dimen.color_view_size)
                layoutParams = ConstraintLayout.LayoutParams(size, size)
                id = View.generateViewId()
                // The color item itself is stored as the tag so the click listener can look it up
                // in colors.
                tag = backgroundColor
                bindColorView(this, backgroundColor)
                setOnClickListener(itemClickListener)
                // Compares the absolute index, because selectedIndex refers to the whole list.
                isActivated = index + start == selectedIndex
            }
        }
            .also { views -> views.forEach(constraintLayout::addView) }
            .also { views ->
                val constraints = ConstraintSet()
                // Cloning picks up the views just added, so the set holds entries for every id in
                // the chain.
                constraints.clone(constraintLayout)

                val ids = views.map { it.id }

                // Pinning the first view to the parent's left and the last to its right gives the
                // chain its two ends.
                constraints.connectLeftToParent(ids.first())
                constraints.connectRightToParent(ids.last())
                // Each view is chained to the right side of the previous one
                ids.zip(ids.drop(1)).forEach { (previous, next) ->
                    constraints.connectLeftToRight(next, previous)
                }

                // CHAIN_SPREAD shares the free width evenly between the views of the page.
                constraints.createHorizontalChain(
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.LEFT,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.RIGHT,
                    ids.toIntArray(),
                    null,
                    ConstraintSet.CHAIN_SPREAD
                )
                constraints.applyTo(constraintLayout)
            }
        // Horizontal padding keeps the outer views of each page away from the pager edges.
        constraintLayout.context.resources.getDimensionPixelSize(R.dimen.color_picker_horizontal_padding).let { padding ->
            constraintLayout.setPadding(padding, 0, padding, 0)
        }
        // The page view is returned as the key object, which is why isViewFromObject compares by
        // identity.
        container.addView(constraintLayout)
        return constraintLayout
    }

    protected abstract fun bindColorView(view: CheckableColorView, params: T)

    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun getCount() = ceil(colors.size.toDouble() / countOnPage).toInt()

    override fun destroyItem(container: ViewGroup, position: Int, objView: Any) {
        container.removeView(objView as View)
    }

    /**
     * POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged, so
     * activation states follow selectedIndex.
     */
    override fun getItemPosition(`object`: Any) = PagerAdapter.POSITION_NONE

    fun selectItem(colorPicker: T) {
        // indexOf returns the first match, so with duplicates the earliest one is activated; an
        // item not in the list gives -1 and clears the activation.
        selectedIndex = colors.indexOf(colorPicker)
        notifyDataSetChanged()
    }

    private fun ConstraintSet.connectLeftToRight(view: Int, targetId: Int) {
        connect(view, ConstraintSet.LEFT, targetId, ConstraintSet.RIGHT)
    }

    private fun ConstraintSet.connectLeftToParent(view: Int) {
        connect(view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
    }

    private fun ConstraintSet.connectRightToParent(view: Int) {
        connect(view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
    }

    /**
     * The index is updated and pages refreshed before the selection is passed on through
     * onItemSelected.
     */
    private val itemClickListener = View.OnClickListener { view ->
        val colorPicker = view.tag as T
        selectedIndex = colors.indexOf(colorPicker)
        notifyDataSetChanged()
        onItemSelected(colorPicker)
    }

    /**
     * Defaults to a no-op; it is called only for clicks, not for selectItem.
     */
    var onItemSelected: (T) -> Unit = {}
}
