/*
 * Suspending hook taking an activity and a draft, returning a Result.
 */
package app.draft

import android.app.Activity
import app.draft2.Draft

interface ExternalDraftInterceptor {
    suspend fun onDraftSaved(activity: Activity, draft: Draft): Result<Unit>
}
