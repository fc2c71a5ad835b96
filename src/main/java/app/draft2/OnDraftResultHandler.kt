package app.draft2

/**
 * Host of the drafts screen; receives the draft the user chose to continue.
 */
interface OnDraftResultHandler {
    fun onDraftReady(draft: Draft)
}
