/*
 * Contract for running an action on an activity, optionally given a successful export result.
 */
package app.draft

import androidx.appcompat.app.AppCompatActivity
import app.export3.ExportResult

interface ActionHandler {
    fun doAction(activity: AppCompatActivity, result: ExportResult.Success? = null)
}
