/*
 * Turns picked gallery URIs into video record ranges, runs the export through the injected export
 * manager, and manages drafts and session files for a video creation screen.
 * processSelectedResources converts images and videos in parallel on the IO dispatcher and posts
 * ProcessingState events, which observers read through getProcessingState. Export results reach
 * exportState from exportFlowManager.state, and cameraAudioTrackHolder.session is the audio track
 * shared by the session, draft and cleanup calls. The media observer is registered in init and
 * unregistered in onCleared, and exportParamsHolder.player must be set before exportWithSettings
 * is called.
 */
package app.draft

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.alert.DialogHost
import analytics.ExternalAnalyticsDispatcher
import app.editor4.TrackVolumeViewModel
import app.config.LicenseController
import app.effects2.CoroutineDispatchers
import app.effects2.MediaType
import app.effects2.FaceArAvailability
import app.draft2.BundleCallback
import app.draft2.Draft
import app.draft2.DraftManager
import app.draft2.FileValidationResult
import app.draft2.FileValidator
import app.draft2.SessionHolder
import app.draft2.TrackData
import app.editor2.VideoEditorUtils
import app.editor3.EditorHistory
import app.editor3.ExtensionMode
import app.editor3.ThumbCollectorRegistry
import app.effects.media.GalleryMode
import app.effects.media.MediaPickerContract
import app.effects.media.PictureSaver
import app.export3.EmptyPublishManager
import app.export3.ExportFlowManager
import app.export3.ExportManager
import app.export3.ExportResult
import app.export3.ExternalEffectNames
import app.export3.PublishManager
import app.export3.ExportStopReason
import app.ui2.getMimeTypeFromUri
import app.json.DialogCallback
import app.json.DurationLimitException
import app.json.EditorConfig
import app.json.EditorSession
import app.json.PlayerHolder
import app.loading.EmptyMediaException
import loading.LoadingScreen
import app.media.MediaType as MediaKind
import app.media.VideoDetails
import app.media.store.MediaObserver
import app.player.VideoPlayerProvider
import app.timeline3.SessionManager
import app.ui.ContentPicker
import app.ui.Event
import app.util.deleteMatching
import app.util.deleteQuietly
import app.util.wrapMediator
import app.video.EditorScreen
import app.video.VideoRangeList
import app.video.VideoRecordRange
import app.video.toVideoRecord
import com.fenriro.sdk.core.effects.y_2
import com.fenriro.sdk.ve.flow.VideoCreationActivity
import effect.timeline.EffectStacks
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

/**
 * Nearly all work is delegated to the injected collaborators; the mutable state declared here is
 * processingJob, processingState and selectedUris.
 */
class VideoCreationViewModel(
    private val context: Context,
    private val mediaContentObserver: MediaObserver,
    val editorConfig: EditorConfig,
    val coverProvider: ExtensionMode,
    val exportParamsHolder: PlayerHolder,
    val musicEditorLauncher: DialogCallback,
    private val exportFlowManager: ExportManager,
    private val effectsRepository: EditorHistory,
    private val sessionHelper: EditorSession,
    private val sdkCompatibilityDetector: FaceArAvailability,
    private val cameraAudioTrackHolder: SessionHolder,
    private val videoValidator: FileValidator,
    private val imageValidator: FileValidator,
    publishManager: PublishManager,
    val confirmationDialogProvider: DialogHost,
    val loadingDialogProvider: LoadingScreen,
    val draftManager: DraftManager,
    val draftsContentProvider: ContentPicker<Draft, FragmentActivity>,
    val sessionManager: SessionManager,
    private val imageToVideoMaker: PictureSaver,
    private val thumbCollectorsCache: ThumbCollectorRegistry,
    private val videoPlayerProvider: VideoPlayerProvider,
    private val externalDraftInterceptor: ExternalDraftInterceptor,
    private val captionsApiServiceInitializer: BundleCallback,
    private val externalSdkAnalyticsDispatcher: ExternalAnalyticsDispatcher,
    private val mediaContentProvider: ContentPicker<List<Uri>, FragmentActivity>,
) : TrackVolumeViewModel() {

    /**
     * Replaced on each processSelectedResources call and cancelled by cancelAndPostResult, so a
     * newer selection supersedes the conversion of an older one.
     */
    private var processingJob: Job? = null
    val exportState: LiveData<ExportResult>
    /**
     * Assigned once in init from exportFlowManager.isExporting, so later changes in the manager
     * are not reflected in this value.
     */
    val isSessionExportable: Boolean
    val isPublishEnabled: Boolean
    /**
     * Read from the license on every access rather than stored.
     */
    val isEditorEnabled: Boolean
        get() = LicenseController.license.supportsVeSdk
    /**
     * Read from the holder on each access; setActiveAudioTrack and clearSessionFiles write the
     * same holder.
     */
    val cameraAudioTrack: TrackData?
        get() = cameraAudioTrackHolder.session

    init {
        // Paired with unregister in onCleared, so the observer lives exactly as long as this view
        // model.
        mediaContentObserver.register()
        // mirrors the export results of the flow manager
        exportState = wrapMediator(MediatorLiveData<ExportResult>()).apply {
            addSource(exportFlowManager.state) { value = it }
        }
        isSessionExportable = exportFlowManager.isExporting
        // True unless the injected publish manager is an EmptyPublishManager.
        isPublishEnabled = publishManager !is EmptyPublishManager
    }

    /**
     * Written with postValue from IO coroutines and with setValue in cancelAndPostResult; callers
     * only see it as read-only LiveData.
     */
    private val processingState: MutableLiveData<Event<ProcessingState>> = MutableLiveData()
    /**
     * Set before processing starts, so it holds the latest selection even when that job later
     * fails or is cancelled.
     */
    var selectedUris: List<Uri> = listOf(); private set

    companion object

    private fun sendEffectNames(params: EffectStacks) {
        // Keeps only visual stack entries whose drawable is a y_2, then drops null names, so a
        // stack of three entries where one is another type and one has no name reports a single
        // name.
        val effectsNames = params.visualStack.mapNotNull { it.drawable as? y_2 }.mapNotNull { effectItem ->
            effectItem.name
        }
        externalSdkAnalyticsDispatcher.dispatch(ExternalEffectNames(effectsNames))
    }

    /**
     * Launched in viewModelScope, so the interceptor work is cancelled if the view model is
     * cleared; the returned Job lets the caller wait for it or cancel it.
     */
    fun exportDraft(activity: VideoCreationActivity, draft: Draft): Job {
        return viewModelScope.launch {
            externalDraftInterceptor.onDraftSaved(activity, draft)
        }
    }

    fun exportWithSettings(params: Parcelable?) {
        // Throws before anything is released when no player is held, so a failed call leaves
        // thumbnails and the player untouched.
        val exportParams =
            exportParamsHolder.player ?: throw IllegalStateException("Export params is null")
        exportParams.bundleArgs = params
        thumbCollectorsCache.releaseAll()
        // The player release is registered before export starts, so the export runs it as it starts.
        exportParams.startCallback = {
            videoPlayerProvider.release(true)
        }
        exportFlowManager.startExport(exportParams)
        // Effect names are read from the same params after the export has been started.
        sendEffectNames(exportParams.effects)
    }

    fun shouldFinishOnResult(result: ExportResult): Boolean {
        // Only a success from the concrete ExportFlowManager with its clear flag set returns true;
        // any other manager type yields false.
        return result is ExportResult.Success &&
            exportFlowManager is ExportFlowManager && exportFlowManager.shouldClearSessionOnFinish
    }

    fun resetDraft() {
        // Passing null keeps no audio file, then the current draft is set again to the value the
        // manager returns for it.
        clearSessionFiles(null)
        draftManager.setCurrentDraft(draftManager.getCurrentDraft())
    }

    fun sessionReset() {
        sessionHelper.flush()
    }

    fun discardLastSessionAndCreateNew() {
        // The steps run in this order inside one coroutine: volumes, drafts and the audio track
        // are cleared before thumbnails and the player are released and the default entry point is
        // saved.
        viewModelScope.launch {
            effectsRepository.resetVolumes()
            draftManager.reset()
            cameraAudioTrackHolder.session = null
            thumbCollectorsCache.releaseAll()
            videoPlayerProvider.release(false)
            sessionManager.saveEntryPoint(EditorScreen.getDefault())
        }
    }

    fun initCaptionsFromExtras(extras: Bundle) {
        // The extras reach the captions callback only when the license allows closed captions;
        // otherwise they are ignored.
        if (LicenseController.license.supportsClosedCaptions) {
            captionsApiServiceInitializer.onResult(extras)
        }
    }

    fun setActiveAudioTrack(audioTrack: TrackData?) {
        // The holder is written inside a viewModelScope coroutine rather than directly in this
        // call.
        viewModelScope.launch { cameraAudioTrackHolder.session = audioTrack }
    }

    /**
     * Clears the output, thumbnail-directory, temp and preview files. With a kept track whose
     * local path is /x/a.m4a, every directory entry except that path is deleted; with null, no
     * entry path can match, so all of them go.
     */
    fun clearSessionFiles(exceptAudioTrack: TrackData?) {
        draftManager.getStorage().run {
            deleteQuietly(getOutputFile())
            // the audio file of the kept track is not deleted
            getThumbnailFile().listFiles()?.let { files ->
                deleteMatching(files) { it.path != exceptAudioTrack?.localUri?.path }
            }
            deleteQuietly(tempFile)
            deleteQuietly(previewFile)
            // The holder is emptied even when a track was kept, so its file stays on disk but the
            // session no longer points at it.
            cameraAudioTrackHolder.session = null
        }
        val currentDraft = draftManager.current.value
        // A current draft with a parent is stored again as a copy with the parent cleared.
        if (currentDraft.parent != null) {
            draftManager.addDraft(currentDraft.copy(parent = null))
        }
        thumbCollectorsCache.releaseAll()
        videoPlayerProvider.release(false)
        sessionManager.saveEntryPoint(EditorScreen.getDefault())
    }

    override fun onCleared() {
        super.onCleared()
        mediaContentObserver.unregister()
    }

    fun setSessionEntry(reason: ExportStopReason) {
        // Cancels the export in progress and hands the reason to the manager.
        exportFlowManager.cancelExport(reason)
    }

    fun retryExport() {
        // Resets the manager's export state, which exportState mirrors.
        exportFlowManager.resetState()
    }

    fun addMediaItems(videos: List<VideoDetails>, exceptAudioTrack: TrackData?) {
        sessionManager.addCameraTrackToMusicEffects(videos, exceptAudioTrack)
    }

    fun addVideoRanges(recordRanges: List<VideoRecordRange>, exceptAudioTrack: TrackData?) {
        sessionManager.addTrimmedCameraTrackToMusicEffects(recordRanges, exceptAudioTrack)
    }

    fun setVideoRanges(videoRanges: List<VideoRecordRange>) {
        sessionHelper.applyRanges(videoRanges)
    }

    private fun setSessionFlags(isExportFlow: Boolean, isForceRestartRequired: Boolean) {
        // The first argument is true if either flag is; disableExportFlow passes false, so the
        // value follows isForceRestartRequired, while openDraft passes true, so it is always true.
        sessionManager.loadLastSession(isExportFlow || isForceRestartRequired, true)
    }

    fun disableExportFlow(isForceRestartRequired: Boolean) {
        setSessionFlags(false, isForceRestartRequired)
    }

    fun hasSession(): Boolean = sessionManager.isSessionEditable()

    fun getProcessingState(): LiveData<Event<ProcessingState>> = processingState

    fun isSdkCompatible(): Boolean = sdkCompatibilityDetector.isAvailable()

    fun onViewStateChanged(viewState: VideoCreationActivity.ViewState) {
        // Only the ExportVideo state triggers cancellation, and it is reported as not coming from
        // the user.
        if (viewState is VideoCreationActivity.ViewState.ExportVideo) cancelAndPostResult(false)
    }

    fun hasUnsavedChanges(): Boolean {
        // List minus removes only the first element equal to the current draft: drafts [A, B] with
        // current A gives [B], which is true, and [A] with current A gives an empty list, which is
        // false.
        return (draftManager.drafts.value - draftManager.current.value).isNotEmpty()
    }

    /**
     * Keeps record order, putting each source URI before its image source when one is present; two
     * records, the first with an image source, give three URIs.
     */
    fun collectUris(listOfVideoRecords: List<VideoRecordRange>): List<Uri> {
        val uris = mutableListOf<Uri>()
        listOfVideoRecords.forEach { record ->
            uris.add(record.sourceUri)
            record.imageSourceUri?.let { uris.add(it) }
        }
        return uris
    }

    fun handleMediaContentResult(
        hostFragmentActivity: WeakReference<FragmentActivity>,
        intent: Intent,
        block: (List<Uri>) -> Unit,
    ) {
        mediaContentProvider.launch(hostFragmentActivity, intent, block)
    }

    fun createMediaContentInput(context: Context): ContentPicker.PickerState<List<Uri>> {
        // If the config allows neither videos nor images, the kind list passed to the picker is
        // empty.
        val mediaKinds = mutableListOf<MediaKind>()
        if (editorConfig.supportsVideoImport()) {
            mediaKinds.add(MediaKind.Video)
        }
        if (editorConfig.supportsImageImport()) {
            mediaKinds.add(MediaKind.Image)
        }
        val bundle = MediaPickerContract.createBundle(
            GalleryMode.NORMAL,
            mediaKinds,
            editorConfig.maxGalleryVideoSources(),
            supportedFormats = MediaType.VIDEO.supportedFormats,
        )
        return mediaContentProvider.createRequest(context, bundle)
    }

    fun resetEffects() {
        effectsRepository.resetVolumes()
        effectsRepository.loadFromSession()
    }

    fun openDraft(selectedDraft: Draft, isForceRestartRequired: Boolean) {
        // A draft whose directory is missing is ignored without touching the player, volumes or
        // current draft.
        if (!selectedDraft.dir.exists()) {
            return
        }
        // The player is released, the volumes are reset and pending draft changes are flushed before
        // the current draft is read, so the save below sees its latest state.
        videoPlayerProvider.release(false)
        effectsRepository.resetVolumes()
        draftManager.flush()
        val currentDraft = draftManager.current.value
        // The current draft is saved back only when it has a parent and is not the draft being
        // opened.
        if (currentDraft.parent != null && !currentDraft.isSameDraft(selectedDraft)) {
            draftManager.addDraft(currentDraft)
        }
        // The manager's copy of the selected draft becomes current, not the selected instance
        // itself.
        val draft = draftManager.copy(selectedDraft)
        draftManager.setCurrentDraft(draft)
        // resetToDrafts runs in a launched coroutine, while loadLastSession below is called
        // directly.
        updateSessionEntryPoint()
        setSessionFlags(true, isForceRestartRequired)
    }

    fun updateSessionEntryPoint() {
        viewModelScope.launch {
            sessionManager.resetToDrafts()
        }
    }

    /**
     * Converts the picked URIs into record ranges and reports progress, failure or success as
     * ProcessingState events.
     */
    fun processSelectedResources(uris: List<Uri>) {
        selectedUris = uris
        processingJob?.cancel()
        // Any uncaught throwable, including DurationLimitException, becomes a Failure not marked
        // as cancelled; cancellation itself does not reach this handler.
        processingJob = viewModelScope.launch(
            CoroutineDispatchers.io + CoroutineExceptionHandler { _, t ->
                processingState.postValue(Event(ProcessingState.Failure(t, false)))
            },
        ) {
            val selectedUris = uris
            // Each URI's type is resolved once here and reused by the duration check and the
            // conversion.
            val contentTypes = selectedUris.associateWith { uri ->
                MediaType.fromMimeType(uri.getMimeTypeFromUri(context).orEmpty())
            }
            val hasImages = contentTypes.values.contains(MediaType.PICTURE)

            if (hasImages) {
                processingState.postValue(Event(ProcessingState.InProgress()))
            }
            // coroutineScope ties the async children together: if one throws, the others are
            // cancelled and the error propagates to the handler.
            val videoRecords = coroutineScope {
                // With three URIs of which two are pictures and an image duration of 3000 ms, 6000
                // ms is checked against the session before any conversion starts.
                val totalImagesDuration = selectedUris.sumOf { uri ->
                    when (contentTypes.getValue(uri)) {
                        MediaType.PICTURE -> editorConfig.imageDurationMs()
                        else -> 0L
                    }
                }
                if (!sessionHelper.hasEnoughSpace(totalImagesDuration)) {
                    throw DurationLimitException()
                }
                val processedCount = AtomicInteger(0)
                // Each URI is converted concurrently on the IO dispatcher; awaitAll returns the
                // results in input order.
                selectedUris.map { uri ->
                    async(CoroutineDispatchers.io) {
                        var videoRecord: VideoRecordRange? = null
                        // Files that fail validation and types other than picture or video leave
                        // the record null, and it is dropped later.
                        when (contentTypes.getValue(uri)) {
                            MediaType.PICTURE -> if (imageValidator.validate(uri) == FileValidationResult.VALID_FILE) {
                                videoRecord = toVideoRecord(imageToVideoMaker.saveFromUri(uri), uri)
                            }
                            MediaType.VIDEO -> if (videoValidator.validate(uri) == FileValidationResult.VALID_FILE) {
                                videoRecord = VideoEditorUtils.createVideoClip(
                                    sourceUri = uri,
                                    context = context,
                                    pipApplied = false,
                                    containsAudio = true,
                                )
                            }
                            else -> {}
                        }
                        // The counter is atomic because the async blocks can finish on different
                        // IO threads.
                        val doneCount = processedCount.incrementAndGet()
                        // progress is only reported while images are converted
                        if (hasImages) {
                            processingState.postValue(
                                Event(
                                    ProcessingState.InProgress(
                                        (doneCount.toFloat() / selectedUris.size * 100).roundToInt(),
                                    ),
                                ),
                            )
                        }
                        videoRecord
                    }
                }.awaitAll()
            }
            val videoRecordRanges = videoRecords.filterNotNull()
            processingState.postValue(
                Event(
                    if (videoRecordRanges.isEmpty()) {
                        ProcessingState.Failure(EmptyMediaException(), false)
                    } else {
                        ProcessingState.Success(
                            VideoRangeList(videoRecordRanges))
                    }, ), )
        }
    }

    /**
     * Runs synchronously on the caller's thread and skips URIs for which no clip is created. The
     * clips are built before the session files are cleared and the draft is reset, and then the
     * given entry point is saved.
     */
    fun createVideoRecords(videos: Array<Uri>, entryPoint: EditorScreen): List<VideoRecordRange> {
        val videoRecordRanges = videos.mapNotNull {
            VideoEditorUtils.createVideoClip(
                sourceUri = it,
                context = context,
                pipApplied = false,
                containsAudio = true,
            )
        }
        clearSessionFiles(null)
        draftManager.setCurrentDraft(draftManager.getCurrentDraft())
        sessionManager.saveEntryPoint(entryPoint)
        return videoRecordRanges
    }

    fun cancelAndPostResult(isFromUser: Boolean) {
        processingJob?.cancel()
        imageToVideoMaker.clear()
        // setValue must be called on the main thread, unlike the postValue calls made from the
        // processing job.
        processingState.value = Event(ProcessingState.Failure(isCancelled = isFromUser))
    }

    fun clearThumbCache() {
        thumbCollectorsCache.releaseAll()
    }

    /**
     * Failure.cause is null for cancellations, and isCancelled is true only when
     * cancelAndPostResult is called with isFromUser set.
     */
    sealed class ProcessingState {
        data class InProgress(val progress: Int = 0) : ProcessingState()
        data class Success(val videoRangeList: VideoRangeList) : ProcessingState()
        data class Failure(val cause: Throwable? = null, val isCancelled: Boolean) : ProcessingState()
    }
}
