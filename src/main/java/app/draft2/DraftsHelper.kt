package app.draft2

import kotlinx.coroutines.flow.StateFlow

interface DraftsHelper {
    /** The saved drafts, newest first, without the current one. */
    val draftsFlow: StateFlow<List<Draft>>
}
