/*
 * Supplies a RecyclerView section that holds at most one row, a load-more button. The row exists
 * only while the stored state is Empty or Error. setLoadState compares the new state with the old
 * one and sends an insert, remove or change for position 0, which keeps the RecyclerView in step
 * with getItemCount. Each holder wires its button to the onLoadMore callback once, when it is
 * created, and bindLoadState then only toggles view visibility.
 */
package app.audio.browser

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import files.layoutInflater
import files.setDebouncedClickListener as setOnSafeClickListener
import app.res.R
import com.fenriro.sdk.core.ui.widget.ThrobberView
import kotlinx.android.extensions.LayoutContainer

class LoadMoreAdapter(private val onLoadMore: () -> Unit) : RecyclerView.Adapter<LoadMoreAdapter.LoadMoreViewHolder>() {

    class LoadMoreViewHolder(
        override val containerView: View,
        onLoadMore: () -> Unit
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * The listener is attached once per holder, so rebinding never stacks listeners, and every
         * tap calls the adapter's onLoadMore.
         */
        init {
            containerView.findViewById<TextView>(R.id.loadMore).setOnSafeClickListener {
                onLoadMore.invoke()
            }
        }

        /**
         * Empty and Error both show the button and hide the throbber; Loading and Idle hide both,
         * although those states give a count of zero.
         */
        fun bindLoadState(item: ViewState) {
            when (item) {
                ViewState.Loading, ViewState.Idle -> {
                    containerView.findViewById<TextView>(R.id.loadMore).isVisible = false
                    containerView.findViewById<ThrobberView>(R.id.progressBar).isVisible = false
                }
                is ViewState.Empty -> {
                    containerView.findViewById<TextView>(R.id.loadMore).isVisible = true
                    containerView.findViewById<ThrobberView>(R.id.progressBar).isVisible = false
                }
                ViewState.Error -> {
                    containerView.findViewById<TextView>(R.id.loadMore).isVisible = true
                    containerView.findViewById<ThrobberView>(R.id.progressBar).isVisible = false
                }
            }
        }
    }

    /**
     * Starts as Loading, so a new adapter reports zero items until another state is set.
     */
    private var loadState: ViewState = ViewState.Loading

    /**
     * The layout id doubles as the single view type, and onCreateViewHolder ignores viewType.
     */
    override fun getItemViewType(position: Int) = R.layout.load_more_item

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoadMoreViewHolder {
        return LoadMoreViewHolder(
            parent.context.layoutInflater.inflate(R.layout.load_more_item, parent, false),
            onLoadMore
        )
    }

    override fun onBindViewHolder(holder: LoadMoreViewHolder, position: Int) =
        holder.bindLoadState(loadState)

    override fun getItemCount(): Int = if (isProgressState(loadState)) 1 else 0

    fun setLoadState(loadState: ViewState) {
        // Example: Loading to Error goes from 0 to 1 row and inserts; Error to Empty keeps 1 row
        // and rebinds it; Empty to Idle removes it; Loading to Idle sends nothing.
        if (loadState != this.loadState) {
            val wasProgress = isProgressState(this.loadState)
            val isProgress = isProgressState(loadState)

            when {
                wasProgress && !isProgress -> notifyItemRemoved(0)
                isProgress && !wasProgress -> notifyItemInserted(0)
                wasProgress && isProgress -> notifyItemChanged(0)
            }
            this.loadState = loadState
        }
    }

    private fun isProgressState(loadState: ViewState): Boolean {
        return loadState is ViewState.Empty || loadState is ViewState.Error
    }
}
