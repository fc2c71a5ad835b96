/*
 * Exposes every draft except the current one, newest first, and recomputes the list whenever the
 * draft list or the current draft changes.
 */
package app.timeline3

import android.content.Context
import app.draft2.Draft
import app.draft2.DraftManager
import app.draft2.DraftsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

class DraftsHelperImpl(
    private val context: Context,
    private val draftManager: DraftManager
) : DraftsHelper {



    /**
     * Snapshot used as the initial value, so readers get a filtered list before the combined flow
     * emits. It must be declared above draftsFlow, which reads it during initialisation.
     */
    private val drafts: List<Draft> = excludeAndSortDrafts(draftManager.drafts.value,draftManager.current.value)
    /**
     * Shared eagerly on a main-thread scope, so collection starts at construction and lasts as
     * long as that scope.
     */
    override val draftsFlow: StateFlow<List<Draft>> = draftManager.drafts.combine(draftManager.current){
        list,draft-> excludeAndSortDrafts(list,draft)
    }.stateIn(CoroutineScope(Dispatchers.Main),
        SharingStarted.Eagerly, drafts
    )

    private fun excludeAndSortDrafts(list: List<Draft>, draft: Draft): List<Draft> =
        list.filterNot { it.isSameDraft(draft) }.sortedByDescending { it.creationTimestampMs }

}
