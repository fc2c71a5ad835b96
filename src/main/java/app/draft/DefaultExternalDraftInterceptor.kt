/*
 * Default draft interceptor that only logs the draft at debug level and always returns a
 * successful Result.
 */
package app.draft

import android.app.Activity
import android.util.Log
import app.draft2.Draft

class DefaultExternalDraftInterceptor : ExternalDraftInterceptor {

    override suspend fun onDraftSaved(activity: Activity, draft: Draft): Result<Unit> {
        Log.d("DefaultExternalDraftInterceptor", "onDraftSaved $draft")
        return Result.success(Unit)
    }
}
