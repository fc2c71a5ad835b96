/*
 * Drives captions for an editor session: it extracts audio from the selected video ranges, uploads
 * it for a language, then polls the server for a transcription that is grouped into timed caption
 * lines. CaptionsProcessor keeps one MutableStateFlow for the upload and one for transcription,
 * and statusFlow merges them into a single CaptionsState. That merge also starts each
 * transcription call, so transcription advances only while statusFlow is collected.
 * CaptionsProcessor2 does the file and network work: it prepares or reuses an m4a audio file,
 * uploads it through CaptionsLoader and maps loader states to TranscribeResult. Callers run upload
 * (or start) before requestTranscribe and stop, because upload sets the language, ranges and scope
 * that the rest reads.
 */
package app.captions3

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import app.captions2.CaptionsData
import app.captions2.CaptionsState
import app.captions2.Language
import app.captions3.CaptionsState as LoaderState
import app.json.EditorSession
import app.video.VideoRecordRange
import app.video.anyPipApplied
import app.video.export.AudioExtractor
import app.video.isSlideshowType
import app.ui2.getDisplayName
import app.ui2.getFilePath
import app.ui2.waitAccessOrNull
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

private const val TAG = "CaptionsProcessor"

/**
 * Owns the upload and transcription state machines for one session; every change goes through
 * uploadState or transcribeState, and statusFlow turns the pair into one CaptionsState.
 * progressIncrementDelay sets the pace of the progress animation, and restartTranscribeDelay sets
 * the wait between polls that return no content.
 */
class CaptionsProcessor(
    private val sessionHelper: EditorSession,
    val captionsProcessor: CaptionsProcessor2,
    private val progressIncrementDelay: Long = 200,
    private val restartTranscribeDelay: Long = 3000
) {

    /**
     * Upload stage of the pipeline; only Success carries the server location that transcription
     * needs, and statusFlow ignores transcribeState until the upload reaches Success.
     */
    sealed class UploadState {
        object Default : UploadState() {
            override fun toString() = "UploadState.Default"
        }

        object InProgress : UploadState() {
            override fun toString() = "UploadState.InProgress"
        }

        data class Success(
            val location: String
        ) : UploadState() {
            override fun toString() = "UploadState.Success($location)"
        }

        object Failure : UploadState() {
            override fun toString() = "UploadState.Failure"
        }

        object NoInternetConnectionFailure : UploadState() {
            override fun toString() = "UploadState.NoInternetConnectionFailure"
        }

        object Canceled : UploadState() {
            override fun toString() = "UploadState.Canceled"
        }
    }

    sealed class TranscribeState {
        object Default : TranscribeState() {
            override fun toString() = "TranscribeState.Default"
        }

        /**
         * noContent is true only when handleTranscribeAsync re-requests after a NoContent reply,
         * which makes statusFlow report InProgress with code 1000 instead of a plain InProgress.
         */
        data class Requested(
            val noContent: Boolean = false
        ) : TranscribeState() {
            override fun toString() = "TranscribeState.Requested"
        }

        object NotFound : TranscribeState() {
            override fun toString() = "TranscribeState.NotFound"
        }

        object NoInternetConnection : TranscribeState() {
            override fun toString() = "TranscribeState.NoInternetConnection"
        }

        object InProgress : TranscribeState() {
            override fun toString() = "TranscribeState.InProgress"
        }

        object Failure : TranscribeState() {
            override fun toString() = "TranscribeState.Failure"
        }

        data class Success(
            val resultList: List<CaptionGrouper.Result>
        ) : TranscribeState() {
            override fun toString() = "TranscribeState.Success"
        }
    }

    /**
     * These three are set only in upload, so stop, restartProcessing and handleUploadAsync rely on
     * upload having run first; removeSelectedLocation checks initialization itself.
     */
    private lateinit var selectedLanguage: Language
    private lateinit var selectedVideoRanges: List<VideoRecordRange>
    private lateinit var prepareCoroutineScope: CoroutineScope

    /**
     * transcribeJob is the progress-animation coroutine, not the transcription call; whether it is
     * null or cancelled is what isTranscribeIdle reports, and that ends the NoContent polling
     * loop.
     */
    private var uploadJob: Job? = null
    private var transcribeJob: Job? = null
    /**
     * attempts counts transcription calls since the last upload and is only logged; startTimeMs is
     * set by upload and read for the total-time log on success.
     */
    private var attempts = 0
    private var startTimeMs: Long = -1

    /**
     * Caches the server location of uploaded audio per language so a repeat upload skips the
     * network; an entry is dropped on failure or restart, and all entries are dropped when the
     * video ranges change.
     */
    private val locationsByLanguage = mutableMapOf<Language, String>()

    private val uploadState = MutableStateFlow<UploadState>(UploadState.Default)
    private val transcribeState = MutableStateFlow<TranscribeState>(TranscribeState.Default)

    val progress = MutableStateFlow(0)

    fun isUploadCanceled() = uploadState.value is UploadState.Canceled
    /**
     * A progress job that ran all its steps to the end is neither null nor cancelled, so it still
     * counts as busy.
     */
    fun isTranscribeIdle() = transcribeJob == null || transcribeJob?.isCancelled == true

    /**
     * Upload state decides first, and only when it is Success does transcribeState matter. The
     * transform has side effects: failure branches clear the cached location and stop the progress
     * job, Requested runs a transcription call inline, and NotFound restarts the whole upload.
     * These run once for each combined emission while the flow is collected.
     */
    val statusFlow = combine(
        uploadState, transcribeState
    ) { uploadState: UploadState, transcribeState: TranscribeState ->

        Log.d(TAG, ("---> States received \n" +
            "                    upload = $uploadState,\n" +
            "                    transcribe = $transcribeState\n        ").trimMargin())

        val captionsState = when (uploadState) {
            UploadState.Default -> CaptionsState.Idle
            UploadState.Failure -> {
                removeSelectedLocation()
                stopProgress()
                CaptionsState.Failure
            }
            UploadState.NoInternetConnectionFailure -> {
                removeSelectedLocation()
                stopProgress()
                CaptionsState.Cancelled
            }
            UploadState.InProgress -> CaptionsState.InProgress()
            // Canceled is set by stop when a run was still in flight.
            UploadState.Canceled -> CaptionsState.Unknown
            is UploadState.Success -> null
        }
        // A non-null value here means the upload has not succeeded, so the transcribe state is not
        // consulted.
        if (captionsState != null) {
            Log.d(TAG, "Send state --> " + captionsState)
            return@combine captionsState
        }

        // Reaching this line means the when above returned null, which happens only for
        // UploadState.Success, so the cast holds.
        val fileLocation = (uploadState as UploadState.Success).location
        when (transcribeState) {
            is TranscribeState.Requested -> {
                // Suspends this transform until the server answers; the states the call emits
                // arrive here later as new combinations.
                handleTranscribeAsync(fileLocation)
                CaptionsState.InProgress(
                    if (transcribeState.noContent) 1000 else null
                )
            }
            TranscribeState.Failure -> {
                removeSelectedLocation()
                stopProgress()
                CaptionsState.Failure
            }
            TranscribeState.NoInternetConnection -> {
                removeSelectedLocation()
                stopProgress()
                CaptionsState.Cancelled
            }
            // restartProcessing drops the cached location and uploads again, and code 2000 sets
            // this InProgress apart from the others.
            TranscribeState.NotFound -> {
                restartProcessing()
                CaptionsState.InProgress(code = 2000)
            }
            is TranscribeState.Success -> {
                stopProgress()
                Log.d(
                    TAG, """
                        |Captions processing finished:
                        | total time = ${SystemClock.elapsedRealtime() - startTimeMs} ms
                    """.trimMargin()
                )
                // An empty result counts as failure, not as success with no captions.
                if (transcribeState.resultList.isEmpty()) {
                    CaptionsState.Failure
                } else {
                    // Each caption gets a fresh random UUID, so two Success states with the same
                    // text still produce different CaptionsData ids.
                    val captions = transcribeState.resultList.map {
                        CaptionsData(
                            uuid = UUID.randomUUID(),
                            startTime = it.startMs,
                            endTime = it.endMs,
                            text = it.text
                        )
                    }
                    CaptionsState.Success(captions)
                }
            }
            else -> CaptionsState.InProgress()
        }.also { Log.d(TAG, "Send state1 --> $it") }
    }
        .distinctUntilChanged()

    /**
     * Animates progress from 1 to 99 and never reaches 100, slowing as it goes. With the default
     * 200 ms step, indexes 1–49 wait 200 ms, 50–79 wait 400 ms, 80–89 wait 1000 ms and 90–99 wait
     * 2000 ms, about 51.8 s in all. It runs as transcribeJob and ends through stopProgress or
     * release.
     */
    private suspend fun startProgress() {
        withContext(Dispatchers.IO) {
            for (index in 1 until 100) {
                Log.d(TAG, "Animated progress = $index")
                val delay = when (index) {
                    in 0 until 50 -> progressIncrementDelay
                    in 50 until 80 -> 2 * progressIncrementDelay
                    in 80 until 90 -> 5 * progressIncrementDelay
                    else -> 10 * progressIncrementDelay
                }
                delay(delay)
                // Values are emitted only while the coroutine is active, so a cancelled animation
                // leaves progress at its last value.
                if (isActive) {
                    progress.emit(index)
                }
            }
        }
    }

    /**
     * Only cancels and clears transcribeJob; progress is not reset here and keeps its last value.
     */
    private suspend fun stopProgress() {
        Log.d(TAG, "Stop animated progress")
        transcribeJob?.cancel()
        transcribeJob = null
    }

    /**
     * Runs one transcription poll, and each outcome becomes a new transcribeState that statusFlow
     * reacts to. On NoContent it waits restartTranscribeDelay and re-requests only if the progress
     * job is still running. Polling therefore ends once stop, release or a terminal state cancels
     * that job.
     */
    private suspend fun handleTranscribeAsync(fileLocation: String) {
        withContext(Dispatchers.IO) {
            attempts++
            Log.d(TAG, "Transcribe by location = $fileLocation")
            // InProgress replaces Requested first, so a later Requested(noContent = true) is a
            // real change that the StateFlow passes on.
            transcribeState.emit(TranscribeState.InProgress)

            when (val transcribeResult = captionsProcessor.transcribe(fileLocation)) {
                is CaptionsProcessor2.TranscribeResult.Failure -> {
                    transcribeState.emit(TranscribeState.Failure)
                }
                CaptionsProcessor2.TranscribeResult.NoInternetConnection -> {
                    transcribeState.emit(TranscribeState.NoInternetConnection)
                }
                CaptionsProcessor2.TranscribeResult.NoContent -> {
                    Log.d(
                        TAG,
                        "No transcribed results by location = $fileLocation, attempt = $attempts!"
                    )
                    delay(restartTranscribeDelay)
                    if (!isTranscribeIdle()) {
                        transcribeState.emit(TranscribeState.Requested(noContent = true))
                    }
                }
                CaptionsProcessor2.TranscribeResult.NotFound -> {
                    Log.w(TAG, "Server could not find transcribed result by location. Restart!")
                    transcribeState.emit(TranscribeState.NotFound)
                }
                is CaptionsProcessor2.TranscribeResult.Success -> {
                    transcribeState.emit(TranscribeState.Success(transcribeResult.resultList))
                }
            }
        }
    }

    /**
     * Prepares the audio, then uploads it unless a non-blank location is cached for the language,
     * and records the outcome in uploadState. A missing audio track (NoAudioFileException) and a
     * failed preparation both end as UploadState.Failure, and UploadResult.Idle maps to
     * NoInternetConnectionFailure.
     */
    private suspend fun handleUploadAsync() {
        Log.d(TAG, "Handle upload captions by language = $selectedLanguage")
        withContext(Dispatchers.IO) {
            val audioPrepared = try {
                captionsProcessor.prepareAudioFile(sessionHelper.cacheFile, selectedVideoRanges)
            } catch (noAudioFileException: CaptionsProcessor2.NoAudioFileException) {
                Log.w(TAG, "Cannot prepare audio: video has no audio")
                false
            }
            if (!audioPrepared) {
                Log.w(TAG, "Cannot upload captions: audio file is not prepared")
                uploadState.emit(UploadState.Failure)
                return@withContext
            }

            Log.d(TAG, "Start uploading audio file")
            uploadState.emit(UploadState.InProgress)
            // A cached location is wrapped as UploadResult.Success so both paths go through the
            // same when below.
            val uploadResult =
                locationsByLanguage[selectedLanguage]?.takeIf { it.isNotBlank() }
                    ?.let {
                        Log.d(TAG, "Use cached location = $it")
                        UploadResult.Success(it)
                    }
                    ?: captionsProcessor.uploadAudio(selectedLanguage).also {
                        Log.d(TAG, "Audio file is uploaded. Received location = $it")
                    }

            when (uploadResult) {
                UploadResult.FileMissing -> {
                    uploadState.emit(UploadState.Failure)
                }
                UploadResult.Idle -> {
                    uploadState.emit(UploadState.NoInternetConnectionFailure)
                }
                is UploadResult.Success -> {
                    // Caching the location lets a later upload with the same ranges and language
                    // skip the network.
                    locationsByLanguage[selectedLanguage] = uploadResult.location
                    uploadState.emit(UploadState.Success(uploadResult.location))
                }
            }
        }
    }

    /**
     * Does nothing before the first upload, when no language has been chosen yet.
     */
    private fun removeSelectedLocation() {
        if (::selectedLanguage.isInitialized) {
            locationsByLanguage.remove(selectedLanguage)
        }
    }

    /**
     * Called from statusFlow when the server reports NotFound. Setting Requested before uploading
     * means transcription starts by itself once the new upload succeeds, without another
     * requestTranscribe call.
     */
    private fun restartProcessing() {
        Log.d(TAG, "Restart caption processing")
        removeSelectedLocation()

        uploadState.value = UploadState.InProgress
        transcribeState.value = TranscribeState.Requested()

        upload(prepareCoroutineScope, selectedLanguage, selectedVideoRanges)
    }

    /**
     * Ends the current run. A completed run sets the upload back to Default (Idle), and a run
     * still in flight becomes Canceled (Unknown). An upload failure or a transcription error keeps
     * its upload state. Transcription always returns to Default, the upload coroutine is cancelled
     * and the progress job is stopped.
     */
    fun stop() {
        startTimeMs = -1
        if (uploadState.value is UploadState.Failure || uploadState.value is UploadState.NoInternetConnectionFailure) {
            Log.w(TAG, "Unable to upload file")
        } else {
            when (transcribeState.value) {
                TranscribeState.Default -> Log.d(TAG, "Stop processing: not started")
                TranscribeState.Failure,
                TranscribeState.NoInternetConnection -> Log.d(TAG, "Stop processing: error")
                is TranscribeState.Success -> {
                    Log.d(TAG, "Stop processing: processing was completed -> reset")
                    uploadState.value = UploadState.Default
                }
                else -> {
                    Log.d(TAG, "Stop processing: cancel")
                    uploadState.value = UploadState.Canceled
                }
            }
        }
        transcribeState.value = TranscribeState.Default

        uploadJob?.cancel()

        // stopProgress is a suspend function, so it is launched in prepareCoroutineScope, which
        // exists only after upload has run.
        prepareCoroutineScope.launch {
            stopProgress()
        }
    }

    /**
     * Starts captions for the editor's video ranges in the session's captions language, unless the
     * session already holds captions.
     */
    fun start(coroutineScope: CoroutineScope, videoRanges: List<VideoRecordRange>, captions: List<CaptionsData>) {
        if (captions.isEmpty()) {
            // The result of getFrameSink() is passed as the language; nothing starts when it
            // returns null.
            sessionHelper.getFrameSink()?.let { upload(coroutineScope, it, videoRanges) }
        }
    }

    /**
     * Cancels the upload and the progress animation; the states are left as they are.
     */
    fun release() {
        uploadJob?.cancel()
        transcribeJob?.cancel()
        transcribeJob = null
    }

    /**
     * The Requested state is acted on only once the upload is Success. Any earlier progress job is
     * cancelled first, so only one animation runs at a time.
     */
    fun requestTranscribe(coroutineScope: CoroutineScope) {
        Log.d(TAG, "Request transcribe")
        transcribeJob?.cancel()
        transcribeJob = coroutineScope.launch { startProgress() }
        transcribeState.value = TranscribeState.Requested()
    }

    /**
     * Changing the video ranges discards every cached location and the transcribe state. Changing
     * the language, compared by reference with !==, resets only the transcribe state, so a cached
     * location for the new language can still be reused. The upload then runs in coroutineScope as
     * uploadJob.
     */
    fun upload(
        coroutineScope: CoroutineScope,
        language: Language,
        videoRanges: List<VideoRecordRange>
    ) {
        Log.d(TAG, "Upload audio by language = $language")
        startTimeMs = SystemClock.elapsedRealtime()

        prepareCoroutineScope = coroutineScope
        val selectedVideoRangesInitialized = ::selectedVideoRanges.isInitialized
        if (selectedVideoRangesInitialized && selectedVideoRanges != videoRanges) {
            transcribeState.value = TranscribeState.Default
            locationsByLanguage.clear()
        }
        selectedVideoRanges = videoRanges
        if (::selectedLanguage.isInitialized && selectedLanguage !== language) {
            transcribeState.value = TranscribeState.Default
        }
        selectedLanguage = language
        uploadState.value = UploadState.InProgress
        attempts = 0

        uploadJob = coroutineScope.launch { handleUploadAsync() }
    }
}

/**
 * Does the audio and server work behind CaptionsProcessor: it keeps one prepared audio file and
 * the ranges it was made from, extracts or creates audio through AudioExtractor, and calls
 * CaptionsLoader for upload and transcription.
 */
class CaptionsProcessor2 internal constructor(
    private val context: Context,
    private val audioProcessor: AudioExtractor,
    private val loader: CaptionsLoader,
    private val parser: CaptionGrouper,
) {
    companion object {
        private const val TAG = "CaptionsProcessor"

        // default parameters for captions grouping
        private val defaultParams = CaptionGrouper.Params(
            targetDurationMs = 3000,
            minDurationMs = 1000,
            maxLineCharacters = 32
        )
    }

    private var audioFile: File? = null
    /**
     * One set of encoding parameters shared by every extract, silence and concat call.
     */
    private val audioBuffer = AudioExtractor.Params(
        bitrateKbs = 64
    )
    /**
     * Holds the ranges the current audioFile was made from; prepareAudioFile compares them with
     * the next request to decide whether to reuse the file.
     */
    private val videoRanges = mutableListOf<VideoRecordRange>()

    /**
     * Finds extracted audio file returning first found matching audio file pattern if exists.
     * @param storage storage directory to look for extracted audio
     */
    private fun findExistingAudio(storage: File): File? {
        // A null from listFiles yields no match. The check uses the whole path from toString, so
        // the first entry in listFiles order whose path contains caption_ and ends with m4a wins.
        for (file in storage.listFiles() ?: return null) {
            val name = file.toString()
            if (name.contains("caption_") && name.endsWith("m4a"))
                return file
        }
        return null
    }

    private fun newAudioFileName() : String = "caption_${UUID.randomUUID()}.m4a"

    /**
     * Each range becomes a temporary m4a: extracted audio, or silence of the same clip length when
     * the source has no file path or extraction produced nothing. The pieces are joined into a new
     * caption_ file, and the temporaries are deleted whether or not joining worked. Ranges that
     * yield no file are skipped, so the track can be shorter than the clips. The result is null
     * only if no piece was made or concat failed.
     */
    private suspend fun prepareAudioMultipleSources(moviesStorage: File): File? {
        val sources = videoRanges.map { it.sourceUri }
        Log.d(TAG, "Prepare audio file by sources = $sources")
        val audioSources = mutableListOf<String>()
        for (range in videoRanges) {
            // The random UUID keeps temporaries apart when ranges share a source, and replacing
            // slashes keeps the name from creating subdirectories.
            val fileName = (range.sourceUri.getDisplayName(context) + "_" + UUID.randomUUID())
                .replace('/', '_')
                .replace('\\', '_')
            val outputFile = File(moviesStorage, "$fileName.m4a")
            val outputFilePath = range.sourceUri.getFilePath(context)
            val path = if (outputFilePath == null) {
                // content provider, creates silent audio track
                Log.d(TAG, "Create silent audio from = ${range.sourceUri}")
                val append = audioProcessor.createSilence(
                    outputFile, toClipRange(range), audioBuffer
                )
                if (append) {
                    outputFile.waitAccessOrNull(5000)?.absolutePath
                } else {
                    Log.w(TAG, "Cannot create silent audio file for = ${range.sourceUri}")
                    null
                }
            } else {
                val append = audioProcessor.extractAudio(
                    outputFile, outputFilePath, toClipRange(range), audioBuffer
                )
                if (!append) {
                    Log.w(TAG, "Cannot start extracting audio from video = $outputFilePath")
                    null
                } else {
                    if (outputFile.waitAccessOrNull(5000) == null) {
                        // no audio : create silent
                        Log.w(TAG, "Could not extract audio : create silent audio")
                        audioProcessor.createSilence(outputFile, toClipRange(range), audioBuffer)
                    }
                    outputFile.waitAccessOrNull(5000)?.absolutePath
                }
            }
            if (path != null)
                audioSources.add(path)
        }
        if (audioSources.isEmpty()) {
            Log.w(TAG, "Cannot generate audio file from ${videoRanges.size} videos")
            return null
        }
        val outputFile = File(moviesStorage, newAudioFileName())
        val added = audioProcessor.concatAudio(outputFile, audioSources, audioBuffer)
        val audioFile = if (added)
            outputFile.waitAccessOrNull(5000)
        else {
            Log.w(TAG, "Cannot generate caption audio file!")
            null
        }
        audioSources.forEach {
            Log.d(TAG, "Delete temporary audio file = $it")
            File(it).delete()
        }
        return audioFile
    }

    /**
     * Uses only the first range; a source with no resolvable file path or no audio returns null,
     * which prepareAudioFile turns into NoAudioFileException.
     */
    private suspend fun prepareAudioSingleSource(storage: File): File? {
        val outputFile = File(storage, newAudioFileName())
        val videoRange = videoRanges.first()
        val videoPath = videoRange.sourceUri.getFilePath(context)
        if (videoPath == null) {
            Log.w(TAG, "Cannot extract audio : video file path is not resolved")
            return null
        }
        val videoFile = File(videoPath)
        Log.d(TAG, "Video source file = ${videoFile.absolutePath}, exists = ${videoFile.exists()}, len = ${videoFile.length()}")
        val append = audioProcessor.extractAudio(outputFile, videoFile.absolutePath, toClipRange(videoRange), audioBuffer)
        if (!append) {
            Log.w(TAG, "Cannot start extracting audio from video = $videoPath")
            return null
        }
        val file = outputFile.waitAccessOrNull(5000)
        if (file == null) {
            Log.w(TAG, "Cannot extract audio from video = $videoPath: video has no audio")
        }
        return file
    }

    /**
     * For playFromMs 1500 and playToMs 4000 this gives start "1500ms" and duration "2500ms".
     */
    private fun toClipRange(range: VideoRecordRange) : AudioExtractor.Range {
        val duration = range.playToMs - range.playFromMs
        return AudioExtractor.Range(
            start = range.playFromMs.toString() + "ms",
            duration = duration.toString() + "ms"
        )
    }

    /**
     * Checks captions/subtitles speech availability for specified video clips.
     * @param selectedRanges clips to check
     * @return speech availability status
     */
    fun getAudioAvailability(selectedRanges: List<VideoRecordRange>) : SpeechStatus {
        if (selectedRanges.isEmpty()) {
            // nothing selected
            return SpeechStatus.NOT_AVAILABLE
        }
        // Sources are deduplicated by URI, so ranges cut from one video count once: three ranges
        // of one URI pass this check, while two different URIs return NOT_AVAILABLE. Only the
        // first range's type is checked for slideshow.
        val visited = mutableSetOf<Uri>()
        val distinctVideos = selectedRanges.mapNotNull { range ->
            if (visited.add(range.sourceUri)) range else null
        }
        if (distinctVideos.size > 1 || selectedRanges.first().type.isSlideshowType) {
            // slideshow or multiple videos
            return SpeechStatus.NOT_AVAILABLE
        }
        // When anyPipApplied holds for the ranges, the result is NO_SPEECH rather than
        // NOT_AVAILABLE.
        if (selectedRanges.anyPipApplied)
            return SpeechStatus.NO_SPEECH
        return SpeechStatus.AVAILABLE
    }

    /**
     * Prepares audio file for specified video ranges.
     * @param storage storage area to create audio
     * @param newVideoRanges video ranges
     */
    suspend fun prepareAudioFile(storage: File, newVideoRanges: List<VideoRecordRange>): Boolean {
        val t1 = SystemClock.elapsedRealtime()
        // The file from the last preparation is kept while it exists. Otherwise any leftover
        // caption file in storage counts, whichever listFiles returns first.
        audioFile = audioFile?.takeIf { it.exists() } ?: findExistingAudio(storage)
        Log.d(TAG, "Prepare audio. Previous = ${audioFile?.absolutePath}")
        // Reuse needs both an existing file and ranges equal to the stored ones; list equality
        // makes order matter. Otherwise the stored ranges are replaced before preparing.
        val preparedEarlier = audioFile != null && audioFile?.exists() == true
        val rangesAreSame = videoRanges == newVideoRanges
        if (preparedEarlier && rangesAreSame) {
            // nothing changed
            Log.d(TAG, "Audio exists")
            return true
        } else {
            videoRanges.clear()
            videoRanges.addAll(newVideoRanges)
        }
        // A single range goes through direct extraction and throws NoAudioFileException when that
        // yields nothing; several ranges fall back to silence per range and report failure through
        // a null file instead.
        audioFile = if (videoRanges.size == 1) {
            prepareAudioSingleSource(storage) ?: run {
                throw NoAudioFileException() // project has no audio
            }
        } else {
            prepareAudioMultipleSources(storage)
        }
        val t2 = SystemClock.elapsedRealtime()
        Log.d(TAG, "Prepared audio file = ${audioFile?.absolutePath}, time = ${t2 - t1}")
        return audioFile != null
    }

    /**
     * Transcribes speech for video preview.
     * Assumes: audio file is prepared.
     */
    suspend fun transcribe(location: String): TranscribeResult {
        // Empty becomes NoInternetConnection, and Idle becomes NotFound, which makes
        // CaptionsProcessor upload again. Loading becomes NoContent, which makes it poll again,
        // and Success is grouped into caption lines with defaultParams.
        val response = loader.transcribe(location)
        val result = when (response) {
            is LoaderState.Failure -> {
                Log.w(TAG, "Error while loading captions!", response.error)
                TranscribeResult.Failure(response.error)
            }
            LoaderState.Empty ->
                TranscribeResult.NoInternetConnection
            LoaderState.Idle ->
                TranscribeResult.NotFound
            LoaderState.Loading ->
                TranscribeResult.NoContent
            is LoaderState.Success ->
                TranscribeResult.Success(parser.group(
                    response = response.response,
                    params = defaultParams
                ))
        }
        Log.d(TAG, "Transcribed results = $result")
        return result
    }

    /**
     * Uploads whatever audioFile holds, under its own file name; the result is FileMissing when
     * prepareAudioFile has not produced a file.
     */
    suspend fun uploadAudio(language: Language): UploadResult {
        // Copying the field to a local lets the null check carry over to the upload call.
        val audioFile = audioFile
        if (audioFile == null) {
            Log.w(TAG, "Cannot upload: file does not exist!")
            return UploadResult.FileMissing
        }
        return loader.upload(audioFile, language, audioFile.name)
    }

    /**
     * Thrown by prepareAudioFile only for a single range without extractable audio;
     * handleUploadAsync catches it and reports an upload failure.
     */
    class NoAudioFileException : IllegalStateException()

    /**
     * Failure keeps its throwable private, so callers can only see that an error happened.
     */
    sealed class TranscribeResult {
        object NotFound : TranscribeResult() {
            override fun toString(): String = "TranscribeResult.NotFound"
        }
        object NoInternetConnection : TranscribeResult() {
            override fun toString(): String = "TranscribeResult.NoInternetConnection"
        }
        object NoContent : TranscribeResult() {
            override fun toString(): String = "TranscribeResult.NoContent"
        }
        data class Failure(private val throwable: Throwable) : TranscribeResult()
        data class Success(
            val resultList: List<CaptionGrouper.Result>
        ) : TranscribeResult()
    }
}
