/*
 * Backs the drafts screen: the drafts come straight from the helper's flow, while opening a draft
 * or asking to remove one becomes an effect on a StateFlow the screen observes. Removal takes two
 * calls: requestRemoveDraft asks for confirmation, then removeDraft deletes through the draft
 * manager.
 */
package app.drafts

import androidx.lifecycle.ViewModel
import app.draft2.Draft
import app.draft2.DraftManager
import app.draft2.DraftsHelper
import app.ui.Event
import app.ui.PopupFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class DraftsViewModel(
    private val draftManager: DraftManager,
    val popupFactory: PopupFactory,
    draftsHelper: DraftsHelper
) : ViewModel() {

    sealed class Effect {
        data class ConfirmRemove(val draft: Draft) : Effect()
        data class DraftReady(val draft: Draft) : Effect()
    }

    val drafts: StateFlow<List<Draft>> = draftsHelper.draftsFlow

    private val effects = MutableStateFlow<Event<Effect>?>(null)
    val events: StateFlow<Event<Effect>?> = effects

    fun openDraft(draft: Draft) {
        // A draft whose directory is gone is neither made current nor announced.
        if (!draft.dir.exists()) return
        draftManager.setCurrentDraft(draft)
        effects.value = Event(Effect.DraftReady(draft))
    }

    fun requestRemoveDraft(draft: Draft) {
        effects.value = Event(Effect.ConfirmRemove(draft))
    }

    fun removeDraft(draft: Draft) {
        draftManager.deleteDraft(draft)
    }
}
