package app.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base view holder class
 * Provides common functionality for all view holders
 */
abstract class BaseViewHolder<T>(
    itemView: View,
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Subclasses may override this to expose a view other than itemView.
     */
    open val view: View get() = this.itemView

    /**
     * Binds data to the view holder
     */
    abstract fun bind(item: T)
}
