/*
 * Starts and cancels exports, publishing their outcome as LiveData and whether one is running.
 */
package app.export3

import androidx.lifecycle.LiveData

interface ExportManager {
    val state: LiveData<ExportResult>
    val isExporting: Boolean

    fun startExport(exportTaskParams: ExportParams2)

    fun cancelExport(reason: ExportStopReason)

    fun resetState()
}
