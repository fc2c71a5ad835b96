/*
 * Contract for a draft store that publishes all drafts and the current draft as state flows, and
 * adds, copies, switches, deletes, resets and flushes drafts.
 */
package app.draft2

import kotlinx.coroutines.flow.StateFlow

interface DraftManager : StorageProvider {
    val drafts: StateFlow<List<Draft>>
    val current: StateFlow<Draft>

    fun addDraft(draft: Draft)
    fun copy(draft: Draft = current.value, overwriteCover: Boolean = false): Draft
    fun setCurrentDraft(draft: Draft, overwriteCover: Boolean = false, persist: Boolean = true)
    fun getCurrentDraft(): Draft
    fun reset()
    fun flush()
    fun deleteDraft(draft: Draft)
}
