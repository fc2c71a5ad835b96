package app.captions3

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import app.captions2.Language
import app.video.VideoRecordRange
import app.video.anyPipApplied
import app.video.export.AudioExtractor
import app.video.isSlideshowType
import app.ui2.getDisplayName
import app.ui2.getFilePath
import app.ui2.waitAccessOrNull
import java.io.File
import java.util.UUID

class CaptionsProcessor(
    private val context: Context,
    private val audioProcessor: AudioExtractor,
    private val loader: CaptionsLoader,
    private val parser: CaptionGrouper,
) {
    companion object {
        private const val TAG = "CaptionsProcessor"

        // default parameters for captions grouping
        private val defaultParams = CaptionGrouper.GroupingParams(
            gapMs = 3000,
            minLengthMs = 1000,
            maxWords = 32
        )
    }

    private var audioFile: File? = null
    private val audioBuffer = AudioExtractor.Params(
        bitrateKbps = 64
    )
    private val videoRanges = mutableListOf<VideoRecordRange>()

    /**
     * Finds extracted audio file returning first found matching audio file pattern if exists.
     * @param storage storage directory to look for extracted audio
     */
    private fun findExistingAudio(storage: File): File? {
        // listFiles gives null when storage is not a readable directory.
        for (file in storage.listFiles() ?: return null) {
            val name = file.toString()
            // Matches against the whole path string, not only the file name.
            if (name.contains("caption_") && name.endsWith("m4a"))
                return file
        }
        return null
    }

    private fun newAudioFileName() : String = "caption_${UUID.randomUUID()}.m4a"

    private suspend fun prepareAudioMultipleSources(moviesStorage: File): File? {
        val sources = videoRanges.map { it.sourceUri }
        Log.d(TAG, "Prepare audio file by sources = $sources")
        val audioSources = mutableListOf<String>()
        for (range in videoRanges) {
            // Slashes are replaced so a display name cannot point into a subdirectory. The UUID
            // keeps names apart when one source appears in several ranges.
            val fileName = (range.sourceUri.getDisplayName(context) + "_" + UUID.randomUUID())
                .replace('/', '_')
                .replace('\\', '_')
            val outputFile = File(moviesStorage, "$fileName.m4a")
            val outputFilePath = range.sourceUri.getFilePath(context)
            // With no file path, a silent track of the clip's length is written instead of the
            // clip's audio.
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
                    // Extraction started but no file appeared within 5000 ms. Silence is written
                    // to the same file and the wait is repeated.
                    if (outputFile.waitAccessOrNull(5000) == null) {
                        // no audio : create silent
                        Log.w(TAG, "Could not extract audio : create silent audio")
                        audioProcessor.createSilence(outputFile, toClipRange(range), audioBuffer)
                    }
                    outputFile.waitAccessOrNull(5000)?.absolutePath
                }
            }
            // Ranges whose audio failed are left out, so the joined audio covers only the ranges
            // that succeeded.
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
        // Per-clip files are deleted whether or not concatenation succeeded.
        audioSources.forEach {
            Log.d(TAG, "Delete temporary audio file = $it")
            File(it).delete()
        }
        return audioFile
    }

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

    private fun toClipRange(range: VideoRecordRange) : AudioExtractor.Range {
        // For example, playFromMs 1500 and playToMs 4000 give start "1500ms" and duration
        // "2500ms".
        val duration = range.playToMs - range.playFromMs
        return AudioExtractor.Range(
            startTime = range.playFromMs.toString() + "ms",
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
        val visited = mutableSetOf<Uri>()
        // Keeps the first range of each distinct source Uri.
        val distinctVideos = selectedRanges.mapNotNull { range ->
            if (visited.add(range.sourceUri)) range else null
        }
        // Only the first range's type is checked for slideshow.
        if (distinctVideos.size > 1 || isSlideshowType(selectedRanges.first().type)) {
            // slideshow or multiple videos
            return SpeechStatus.NOT_AVAILABLE
        }
        // Any picture-in-picture range is reported as NO_SPEECH rather than NOT_AVAILABLE.
        if (anyPipApplied(selectedRanges))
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
        // Any leftover caption file in storage counts, whichever listFiles returns first.
        audioFile = findExistingAudio(storage)
        Log.d(TAG, "Prepare audio. Previous = ${audioFile?.absolutePath}")
        val preparedEarlier = audioFile != null && audioFile?.exists() == true
        val rangesAreSame = videoRanges == newVideoRanges
        // Reuse needs an existing caption file and ranges equal element by element, in the same
        // order. An empty request with a leftover file returns true.
        if (preparedEarlier && rangesAreSame) {
            // nothing changed
            Log.d(TAG, "Audio exists")
            return true
        } else {
            // The new ranges are stored before extraction runs, so they stay recorded even if
            // preparation fails.
            videoRanges.clear()
            videoRanges.addAll(newVideoRanges)
        }
        // A single source that yields no audio throws NoAudioFileException, while several sources
        // report failure by returning false.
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
        val response = loader.transcribe(location)
        // Loader states map as follows: Empty to NoInternetConnection, Idle to NotFound, Loading
        // to NoContent.
        val result = when (response) {
            is CaptionsState.Failure -> {
                Log.w(TAG, "Error while loading captions!", response.error)
                TranscribeResult.Failure(response.error)
            }
            CaptionsState.Empty ->
                TranscribeResult.NoInternetConnection
            CaptionsState.Idle ->
                TranscribeResult.NotFound
            CaptionsState.Loading ->
                TranscribeResult.NoContent
            is CaptionsState.Success ->
                TranscribeResult.Success(parser.group(
                    captions = response.response,
                    params = defaultParams
                ))
        }
        Log.d(TAG, "Transcribed results = $result")
        return result
    }

    suspend fun uploadAudio(language: Language?): UploadResult {
        // A local copy lets the nullable property be smart-cast.
        val audioFile = audioFile
        if (audioFile == null) {
            Log.w(TAG, "Cannot upload: file does not exist!")
            return UploadResult.FileMissing
        }
        // The prepared file's own name is sent with the upload.
        return loader.upload(audioFile, language, audioFile.name)
    }

    class NoAudioFileException : IllegalStateException()

    sealed class TranscribeResult {
        /**
         * Plain objects have no generated toString, so these give readable log output.
         */
        object NotFound : TranscribeResult() {
            override fun toString(): String = "TranscribeResult.NotFound"
        }
        object NoInternetConnection : TranscribeResult() {
            override fun toString(): String = "TranscribeResult.NoInternetConnection"
        }
        object NoContent : TranscribeResult() {
            override fun toString(): String = "TranscribeResult.NoContent"
        }
        /**
         * The throwable is private and appears only through toString, equals and hashCode.
         */
        data class Failure(private val throwable: Throwable) : TranscribeResult()
        data class Success(
            val resultList: List<CaptionGrouper.CaptionLine>
        ) : TranscribeResult()
    }
}
