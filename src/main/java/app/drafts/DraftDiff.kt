/*
 * Tells the list differ which drafts are the same entry and when an entry's shown content is
 * unchanged.
 */
package app.drafts

import androidx.recyclerview.widget.DiffUtil
import app.draft2.Draft

internal object DraftDiff {

    private class DraftDiffCallback : DiffUtil.ItemCallback<Draft>() {
        override fun areContentsTheSame(oldItem: Draft, newItem: Draft): Boolean = oldItem == newItem
        /**
         * Identity rests on the creation timestamp alone, so an edited draft keeps its row.
         */
        override fun areItemsTheSame(oldItem: Draft, newItem: Draft): Boolean = oldItem.creationTimestampMs == newItem.creationTimestampMs
    }

    val diffCallback: DiffUtil.ItemCallback<Draft> = DraftDiffCallback()
}
