/*
 * Runs a media export as one coroutine and reports its progress and outcome through a LiveData of
 * ExportResult. After a license check, startExport has the MediaExporter prepare a preview, then
 * extract frames while an inner listener pushes progress updates. It then builds a bundle and
 * folds the per-video results into one SlideSource. On success it copies the preview, writes
 * metadata into the export directory and publishes each video. exportJob, flowScope and
 * exportRunning are shared by startExport, cancelExport and the listener, and a new start cancels
 * any earlier job first.
 */
package app.export3

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.net.toFile
import androidx.core.net.toUri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import analytics.AnalyticsDispatcher
import analytics.AnalyticsTracker
import app.config.LicenseController
import app.effects2.CoroutineDispatchers
import app.export.MediaExporter
import app.export.bundle.ExportBundleProvider
import app.export3.ExportErrorType.EXPORT_RESULT_ERROR
import app.export3.ExportErrorType.INVALID_LICENSE
import app.export3.ExportErrorType.PREVIEW_ERROR
import app.export3.ExportResult.ExportCancelled
import app.export3.ExportResult.Error as ExportError
import app.export3.ExportResult.Progress as ExportProgress
import app.export3.ExportResult.Stopped as ExportStopped
import app.export3.ExportResult.Success as ExportSuccess
import app.files.UriFiles
import app.json.EditorSession
import editor.analytics.ExportEvent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ExportFlowManager(
    private val exportDataProvider: MediaExporter,
    private val exportSessionHelper: EditorSession,
    private val exportDir: Uri,
    val shouldClearSessionOnFinish: Boolean,
    private val publishManager: PublishManager,
    private val errorParser: ErrorParser,
    private val exportBundleProvider: ExportBundleProvider,
    private val eventConverter: AnalyticsTracker.EventMapper,
) : ExportManager {

    /**
     * Starts at ExportCancelled, so observers see an idle state before any export runs; resetState
     * returns it to that value.
     */
    private val stateLiveData = MutableLiveData<ExportResult>(ExportCancelled)
    private var exportJob: Job? = null
    private var flowScope = CoroutineScope(CoroutineDispatchers.main)

    /**
     * Set to true when a licensed export launches and cleared by the job's completion handler;
     * isExporting only reads it.
     */
    private var exportRunning = false

    override val state: LiveData<ExportResult>
        get() = stateLiveData

    override val isExporting: Boolean
        get() = exportRunning

    override fun resetState() {
        stateLiveData.value = ExportCancelled
    }

    /**
     * Cancels both the coroutine and the exporter's own work; postValue lets the Stopped state be
     * published from any thread.
     */
    override fun cancelExport(reason: ExportStopReason) {
        exportJob?.cancel()
        exportDataProvider.cancel()
        stateLiveData.postValue(ExportStopped(reason))
    }


    override fun startExport(exportTaskParams: ExportParams2) {

        // The license result arrives in a callback; only a true value launches the export,
        // otherwise INVALID_LICENSE is set directly.
        LicenseController.getLicenseState { state ->
            if (state) {
                // Cancelling the previous job first means that only one export at a time reports
                // into the shared state.
                exportJob?.cancel()
                exportRunning = true
                exportJob = flowScope.launch {
                    withContext(CoroutineDispatchers.main) {
                        // Progress with Uri.EMPTY marks the export as started before any preview
                        // exists.
                        stateLiveData.value = ExportProgress(Uri.EMPTY)
                    }

                    exportTaskParams.startCallback?.invoke()
                    // Nulling the callback after calling it means a params object reused for a
                    // later start does not fire it again.
                    exportTaskParams.startCallback = null

                    val previewDeferred = exportDataProvider.prepare(exportTaskParams)

                    //generate preview
                    val prepareResult = previewDeferred.await()
                    // A failed preview ends the flow here with PREVIEW_ERROR, and frame extraction
                    // is never started.
                    if (prepareResult.isFailure) {
                        withContext(CoroutineDispatchers.main) {
                            stateLiveData.value = ExportError(PREVIEW_ERROR)
                        }
                        exportJob?.cancel()
                        return@launch
                    }
                    val previewResult: ExportOutput = prepareResult.getOrThrow()

                    withContext(CoroutineDispatchers.main) {
                        stateLiveData.value = ExportProgress(previewResult.uri)
                    }

                    // The listener holds the preview so that every progress update keeps the
                    // preview Uri alongside the file and percentage.
                    val exportProgressListener = ExportProgressListener(previewResult)
                    val extractionDeferred =
                        exportDataProvider.extractFrames(exportTaskParams, exportProgressListener)

                    val extractionResults = extractionDeferred.await()

                    // Infos are taken from every extraction result, failed ones included, and they
                    // feed both the bundle and the analytics events.
                    val videoInfos = extractionResults.map { it.info }

                    val exportEvent = ExportEvent.ExportFinished(
                        videoInfos,
                        true
                    )

                    val bundle = exportBundleProvider.createBundleAsync(
                        exportTaskParams.bundleArgs,
                        videoInfos
                    ).await()

                    val successItem = combineResults(
                        extractionResults.map { it.result },
                        bundle,
                        previewResult
                    )

                    // The success branch can still end in ExportError if writing files fails
                    // inside buildExportState; the error branch only logs and maps the throwable
                    // through errorParser.
                    when (successItem) {
                        is SlideSource.Success -> {
                            val finalState =
                                buildExportState(successItem, exportEvent)

                            if (finalState is ExportSuccess) {
                                finalState.videoList.forEach { result -> publishManager.publish(result) }
                            }

                            val isSuccess = finalState is ExportSuccess

                            // The editor session cache is cleared only when the final state is a
                            // success and the manager was built with shouldClearSessionOnFinish.
                            if (isSuccess && shouldClearSessionOnFinish) {
                                exportSessionHelper.clearCache()
                            }

                            AnalyticsDispatcher.log(ExportEvent.ExportFinished(videoInfos, isSuccess))

                            withContext(CoroutineDispatchers.main) {
                                stateLiveData.value = finalState
                            }
                        }

                        is SlideSource.Error -> {
                            Log.e(
                                "ExportFlowManager",
                                "Could not complete export video or preview!",
                                successItem.error
                            )
                            AnalyticsDispatcher.log(ExportEvent.ExportFinished(videoInfos, false))
                            withContext(CoroutineDispatchers.main) {
                                stateLiveData.value =
                                    ExportError(errorParser.parse(successItem.error))
                            }
                        }
                    }

                }
                // The handler reads exportJob when it runs, so if a newer job has replaced it and
                // is still active, exportRunning stays true.
                exportJob?.invokeOnCompletion { if (exportJob?.isActive != true) exportRunning = false }
            } else {
                Log.w(
                    "ExportFlowManager",
                    "Your license has been revoked or expired. Please contact Vendor https://www.vendor.example/faq/kb-tickets/new"
                )
                stateLiveData.value = ExportError(INVALID_LICENSE)
            }
        }
    }

    private inner class ExportProgressListener(private val preview: ExportOutput) :
        ExportListener {

        /**
         * Both fields keep the last reported value, so a progress update after onFileReady still
         * carries the file Uri, and the other way round.
         */
        private var fileUri: Uri? = null
        private var progress: Int = 0

        override fun onFileReady(file: File) {
            fileUri = file.toUri()
            notifyListener()
        }

        override fun onProgressChanged(percentage: Int) {
            progress = percentage
            notifyListener()
        }

        private fun notifyListener() {
            // Updates are dropped unless the current job is active, so callbacks that arrive after
            // cancellation post nothing.
            if (exportJob?.isActive == true)
                flowScope.launch(CoroutineDispatchers.main) {
                    stateLiveData.value = ExportProgress(preview.uri, fileUri, progress)
                }
        }

    }

    // Success only when there are videos and every one of them succeeded; otherwise the first failure
    private fun combineResults(
        videoResult: List<Result<ExportVideo>>,
        exportBundle: Bundle,
        previewResult: ExportOutput,
    ): SlideSource {
        // For example, three successful results give a Success with three videos. An empty list is
        // not a success; because it holds no exception, it yields the IllegalStateException below.
        if (videoResult.isNotEmpty() && videoResult.all { it.isSuccess }) {
            return SlideSource.Success(
                videoResult.map { it.getOrThrow() },
                exportBundle,
                previewResult
            )
        }
        // Only the first failure's exception is kept, and any later ones are dropped.
        val error = videoResult.mapNotNull { it.exceptionOrNull() }.firstOrNull()
            ?: IllegalStateException("No exception in export video and preview tasks!")
        return SlideSource.Error(error)
    }

    private fun buildExportState(
        state: SlideSource.Success,
        event: ExportEvent.ExportFinished,
    ): ExportResult {
        Log.d("ExportFlowManager", "Export video and preview finished successfully")

        // Any exception while creating the directory, copying the preview or writing the metadata
        // turns the whole result into EXPORT_RESULT_ERROR.
        try {
            // toFile accepts only a file-scheme Uri; any other scheme throws and lands in the
            // catch below.
            val directory = exportDir.toFile()
            if (!directory.exists()) {
                directory.mkdirs()
            }

            // The names are fixed, so every export targets the same two paths in this directory.
            val exportedMetaFile = File(directory, "exported_meta.txt")
            val exportedPreviewFile = File(directory, "exported_preview.png")

            val videoUris = state.videos
            val previewUri = UriFiles.copyTo(state.preview.uri, exportedPreviewFile)

            // The finish event is mapped by eventConverter and serialized as a JSON object string
            // for the metadata file.
            val metaText = JSONObject(eventConverter.map(event)).toString()
            val metaUri = UriFiles.writeText(exportedMetaFile, metaText)

            return ExportSuccess(videoUris, previewUri, metaUri, state.bundle)

        } catch (e: Exception) {
            Log.e("ExportFlowManager", "Could not complete exporting!", e)
            return ExportError(EXPORT_RESULT_ERROR)
        }
    }
}
