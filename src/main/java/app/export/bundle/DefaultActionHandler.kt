package app.export.bundle

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.draft.ActionHandler
import app.export3.ExportResult

/**
 * Closes the creation flow with RESULT_OK; a successful export goes back to the host under
 * [EXTRA_EXPORTED_SUCCESS].
 */
class DefaultActionHandler : ActionHandler {
    override fun doAction(activity: AppCompatActivity, result: ExportResult.Success?) {
        val data = Intent()
        result?.let { data.putExtra(EXTRA_EXPORTED_SUCCESS, it) }
        activity.setResult(Activity.RESULT_OK, data)
        activity.finish()
    }

    companion object {
        const val EXTRA_EXPORTED_SUCCESS = "EXTRA_EXPORTED_SUCCESS"
    }
}
