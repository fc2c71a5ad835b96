/*
 * Declares an asynchronous export contract, where frame extraction and preparation each return a
 * Deferred and cancel stops work.
 */
package app.export

import app.export3.ExportListener
import app.export3.ExportOutput
import app.export3.ExportParams2
import app.export3.ExportResult2
import kotlinx.coroutines.Deferred

/**
 * Service interface for rendering and exporting media.
 */
internal interface MediaExporter {
    fun extractFrames(
        params: ExportParams2,
        progressListener: ExportListener?
    ): Deferred<List<ExportResult2>>

    fun prepare(
        params: ExportParams2
    ): Deferred<Result<ExportOutput>>

    fun cancel()
}
