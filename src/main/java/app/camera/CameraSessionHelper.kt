/*
 * Manages the camera session's recorded clips on disk and the metadata stored alongside them.
 * CameraSessionHelper rebuilds a SessionData each time session or sessionStack is read. It lists
 * the non-empty mp4 files in the recordings directory, sorts them with the file namer, and matches
 * each to a stored JSON entry by file name. Effects, playback position, source uri and reset all
 * go through the EffectsStore, while clip files are deleted or cleared directly on the file
 * system. hasEnoughStorage estimates the remaining recording time from free space and from the
 * bitrate for the current resolution and aspect ratio.
 */
package app.camera

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.util.Log
import androidx.core.net.toFile
import androidx.core.net.toUri
import app.draft2.DraftManager
import app.draft2.EditorMode
import app.draft2.EffectsStore
import app.draft2.SessionData
import app.draft2.SessionHolder
import app.draft2.StorageLayout
import app.effects.media.AspectRatioProvider
import app.effects.media.RecordingJsonMapper
import app.effects.media.RecordingType
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.media.MediaDurationProvider
import app.media.MediaFileNamer
import app.media.RecordingParams
import app.media.VideoDetails
import app.camera.domain.RecordedVideos
import files.FileUtils
import media.duration.extractTrackInfo
import media.duration.getEmptyFileFilter
import app.ui2.isFileUrl
import app.ui2.readJsonFile
import java.io.File
import java.util.Stack
import java.util.concurrent.TimeUnit
import kotlin.math.floor

internal class CameraSessionHelper(
    private val draftManager: DraftManager,
    private val mediaFileNameHelper: MediaFileNamer,
    lastSessionProvider: StorageLayout,
    private val audioTrackHolder: SessionHolder,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val sessionSerializer: EffectsStore,
    private val context: Context,
    private val videoDurationExtractor: MediaDurationProvider,
    private val aspectRatioProvider: AspectRatioProvider
) : SlideSource {

    /**
     * Same StorageLayout as the constructor argument; its rootDir holds the recordings JSON and
     * its two storages feed sessionStack.
     */
    private val lastSessionHolder: StorageLayout = lastSessionProvider

    override val recordingsDir: File
        get() = draftManager.getStorage().getOutputFile()

    override val session: SessionData
        get() = loadSession()

    /**
     * Builds a new stack on every read: the freshly loaded session sits at the bottom, then the
     * primary storage session and then the media storage session when each is present, so the last
     * one pushed is popped first.
     */
    override val sessionStack: Stack<SessionData>
        get() {
            val stack = Stack<SessionData>()
            stack.push(loadSession())
            lastSessionHolder.primaryStorage?.let { stack.push(it) }
            lastSessionHolder.mediaStorage?.let { stack.push(it) }
            return stack
        }

    /**
     * Saved position comes from the store's lastPosition; setSavedDurationMs writes it back
     * through seekTo.
     */
    override val savedDurationMs: Long?
        get() = sessionSerializer.lastPosition

    /**
     * Resets the stored effects first, then empties the output directory; the returned flag
     * reflects only the directory clearing.
     */
    override fun clearRecordings(): Boolean {
        Log.d(TAG, "Clear all recordings")
        sessionSerializer.reset()
        return FileUtils.clearDirectory(draftManager.getStorage().getOutputFile())
    }

    override fun hasEnoughStorage(totalDurationMs: Long, speed: Float): Boolean {
        val stats = StatFs(recordingsDir.path)
        // Worked example: 1,000,000,000 free bytes give 8e9 bits; at a bitrate of 8,000,000 that
        // is 1000 s, halved to 500 s, so totals up to 500,000 ms pass.
        val availableBits = stats.availableBytes * 8f
        val preset = mediaResolutionProvider.recordResolution
        val size = mediaSizeResolver.resolveSize(preset, aspectRatioProvider.provide())
        val bitrate = RecordingParams.computeBitrateWithAudio(size.width, size.height, speed)
        // Recordable seconds estimated from half of the free space
        val rawDuration = (availableBits / bitrate * 0.5f)
        // floor drops partial seconds before the seconds-to-milliseconds conversion, so 500.9 s
        // allows at most 500,000 ms.
        val availableDurationInSec = floor(rawDuration).toFloat()
        return totalDurationMs <= TimeUnit.MILLISECONDS.convert(
            availableDurationInSec.toLong(),
            TimeUnit.SECONDS
        )
    }

    override fun setSavedDurationMs(value: Long) {
        sessionSerializer.seekTo(value)
    }

    override fun saveSession(
        uri: Uri,
        effects: List<String>,
        pipApplied: Boolean,
        type: RecordingType,
        containsAudio: Boolean,
        additionalAudioSourceUri: Uri
    ) {
        this.sessionSerializer.applyEffects(
            uri, effects, pipApplied, type, containsAudio, additionalAudioSourceUri
        )
    }

    /**
     * Clip and image files are deleted only when their Uri is a file Uri, and a failed delete is
     * only logged; the source uri goes to the store either way.
     */
    override fun deleteVideo(videoDetails: VideoDetails) {
        if (videoDetails.sourceUri.isFileUrl && !videoDetails.sourceUri.toFile().delete()) {
            Log.w(TAG, "File is not deleted")
        }
        sessionSerializer.setSourceUri(videoDetails.sourceUri)
        videoDetails.imageSourceUri?.takeIf { it.isFileUrl }?.let {
            if (!it.toFile().delete()) Log.w(TAG, "File is not deleted")
        }
    }

    /**
     * Writes each recorded clip's entry to the session, keeping the effects already stored for it.
     */
    fun save(recordedVideos: RecordedVideos) {
        // Parses the stored recordings once before the loop, so every clip is looked up in the
        // same snapshot.
        val stored = RecordingJsonMapper.parseRecordings(lastSessionHolder.rootDir.readJsonFile())
        recordedVideos.getRecords().forEach { video ->
            val entry = stored.firstOrNull { it.uri == video.sourceUri.lastPathSegment }
            // A clip without a stored entry gets empty effects and a type of PIP or CAMERA taken
            // from its own pipApplied flag.
            val type = entry?.type ?: if (video.pipApplied) RecordingType.PIP else RecordingType.CAMERA
            saveSession(video.sourceUri, entry?.effects ?: emptyList(), video.pipApplied, type, video.containsAudio, video.additionalAudioSourceUri)
        }
    }

    /**
     * Once a clip is recorded with the session's music track, the track counts as consumed.
     */
    fun onRecordingStopped() {
        // Does nothing when no playback state is stored; otherwise it stores a copy marked
        // consumed.
        sessionSerializer.playbackState?.let { sessionSerializer.setState(it.copy(consumed = true)) }
    }

    /**
     * Copies the recordings into a folder of the given name next to them.
     */
    fun export(name: String): Boolean =
        recordingsDir.copyRecursively(File(recordingsDir.parentFile, name), overwrite = true)

    /**
     * Reads the JSON file and the directory anew on each call, so session and sessionStack reflect
     * what is on disk at that moment.
     */
    private fun loadSession(): SessionData {
        val recordingsJson = lastSessionHolder.rootDir.readJsonFile()
        val effectsList = RecordingJsonMapper.parseRecordings(recordingsJson)
        // Keeps paths ending in mp4 and drops files that the empty-file filter rejects; a null
        // listing, such as for a missing directory, counts as no files.
        val videoUris = recordingsDir.listFiles()?.filter { src -> src.path.endsWith("mp4") }?.toTypedArray().run {
            FileUtils.filterFiles(this ?: arrayOf(), getEmptyFileFilter()).map { it.toUri() }
        }.toTypedArray()

        return SessionData(
            type = EditorMode.CAMERA,
            videoRecords = mediaFileNameHelper.sortByDate(videoUris).mapNotNull { uri ->
                val effects = effectsList.firstOrNull { eff -> uri.lastPathSegment == eff.uri }
                val applied = effects?.pipApplied ?: false
                uri.extractTrackInfo(
                    context = context,
                    extractor = videoDurationExtractor,
                    type = effects?.type ?: RecordingType.CAMERA,
                    containsAudio = effects?.containsAudio ?: true,
                    isPipApplied = applied,
                    additionalAudioSourceUri = effects?.additionalAudioSourceUri ?: Uri.EMPTY
                )
            },
            musicTrack = audioTrackHolder.session
        )
    }

    companion object {
        private val TAG = "CameraSessionHelper"
    }
}
