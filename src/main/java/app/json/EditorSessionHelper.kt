/*
 * Keeps an editor session on disk as one session.txt inside the storage's audio folder. Every read
 * and write goes through SessionJsonSerializer and the file getter, which creates the folder and
 * file on demand. Trimmer and editor clip lists convert between VideoRecordRange and
 * SerializableVideoParams. Reading back an empty list clears stored state, with flush for the
 * trimmer and flushAll for the editor. Other methods copy clips and content into the cache folder
 * and save bitmaps and buffers through ImageFileWriter. Others build a music effect that may loop
 * its audio into a longer WAV, or estimate whether free space can hold a recording.
 */
package app.json

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid
import android.os.StatFs
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.net.toFile
import app.captions2.Language
import app.draft2.DraftManager
import app.draft2.EditorMode
import app.draft2.InvalidSessionException
import app.draft2.FlagProvider
import app.draft2.SessionData
import app.draft2.SessionHolder
import app.draft2.StorageProvider
import app.draft2.TrackData
import app.draft2.UriConverter
import app.editor3.FileLooper
import app.editor3.SerializableVideoParams
import app.effects.media.AspectRatioProvider
import app.effects.media.ImageLoader
import app.effects.media.MediaSizeProvider
import app.effects.media.SerializableCameraRecording
import app.effects.media.SerializableCameraTrackParams
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.media.MediaFileNamer
import app.media.RecordingParams
import app.media2.ImageFileWriter
import app.transitions.TransitionData
import app.ui.ZoomLevel
import app.ui2.getMimeTypeByMetadata
import app.video.EditorScreen
import app.video.VideoRecordRange
import com.fenriro.sdk.core.effects.l_2
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import files.FileTree
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.math.floor
import kotlin.math.min

/**
 * Holds no session state in memory. Each getter re-queries the storage provider and the session
 * file, so results reflect the disk at call time.
 */
internal class EditorSessionHelper(
    private val storageProviderFactory: StorageProvider,
    private val mediaFileNameHelper: MediaFileNamer,
    private val objectToFileManager: ImageFileWriter,
    private val imageLoader: ImageLoader,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val audioTrackHolder: Lazy<SessionHolder>,
    private val uriHelper: UriConverter,
    private val context: Context,
    private val musicDataExtractor: MediaSizeProvider,
    private val musicPlaybackParams: FlagProvider,
    private val repeatedAudioMaker: FileLooper,
    private val draftManager: DraftManager,
    private val aspectRatioProvider: AspectRatioProvider
) : EditorSession {

    companion object {
        private const val TAG = "EditorSessionHelper"
        /**
         * Name of the session file inside cacheFile. The file getter also matches it against
         * entries of maskFile.
         */
        private const val FILE_EDITOR_CAMERA_SESSION_INFO = "session.txt"
        /**
         * Fraction of free storage that hasEnoughSpace lets a recording use; 0.5 halves the
         * computed seconds.
         */
        private const val MAX_CAPACITY_THRESHOLD = 0.5f
    }

    /**
     * flushAll and clearCache read the camera track before deleting the session file and write it
     * back afterwards.
     */
    private fun readSessionData() =
        SessionJsonSerializer.readCameraTrack(
            file
        )

    private fun deleteSessionFile(): Boolean {
        return file.delete()
    }

    /**
     * Debug aid used by clampRange after a clip copy; it logs the tree under the storage's
     * thumbnail file.
     */
    private fun logSessionFileStructure() {
        Log.d(
            TAG,
            "Editor session file structure\n ${
                FileTree.describe(
                    storageProviderFactory.getStorage().getThumbnailFile()
                )
            }"
        )
    }

    /**
     * The copy is named by sessionId, a fresh timestamp plus .mp4. If the resolver returns no
     * stream, nothing is copied but the target Uri is still returned.
     */
    private fun copyVideoToStorage(videoRange: VideoRecordRange): Uri {
        val targetFile = uriHelper.toUri(cacheFile).buildUpon()
            .appendPath(sessionId)
            .build()

        // A gallery clip is a content Uri, so the clip is read through the content resolver (a file Uri too).
        context.contentResolver.openInputStream(videoRange.sourceUri)?.use { inputStream ->
            targetFile.toFile().outputStream().use { outputStream -> inputStream.copyTo(outputStream) }
        }
        return targetFile
    }

    /**
     * A content Uri gets its extension from the resolver's MIME type, and any other Uri from its
     * own string. copyToDir turns a null or empty result into no suffix.
     */
    private fun resolveFileExtension(source: Uri, contentResolver: ContentResolver): String? {
        return if (source.scheme == ContentResolver.SCHEME_CONTENT) {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(source))
        } else {
            MimeTypeMap.getFileExtensionFromUrl(source.toString())
        }
    }

    override val rootDir: File get() = file

    /**
     * Evaluated on every access, so each serializer call first ensures the cache folder and an
     * empty session.txt exist.
     */
    override val file: File
        get() {
            // The check matches any non-directory in maskFile whose name is a substring of
            // session.txt, such as session.txt itself. Such a match throws instead of recreating
            // the folder.
            if (!cacheFile.exists()) {
                // A stray session file without its folder means the session cannot be restored
                if (storageProviderFactory.getStorage().maskFile.listFiles()
                        ?.any { !it.isDirectory && FILE_EDITOR_CAMERA_SESSION_INFO.contains(it.name) } == true)
                    throw InvalidSessionException("Cannot initialize session. Folder is not created.")
                cacheFile.mkdirs()
            }

            return File(cacheFile, FILE_EDITOR_CAMERA_SESSION_INFO)
                .apply {
                    if (!exists()) {
                        createNewFile()
                    }
                }
        }

    /**
     * Recomputed on every read from the current timestamp, so two reads may differ.
     */
    override val sessionId: String
        get() = "${mediaFileNameHelper.currentTimestamp()}.mp4"

    override val cacheFile: File
        get() = storageProviderFactory.getStorage().audioFile

    override val outputFile: File
        get() = storageProviderFactory.getStorage().getOutputFile()

    override val tempDir: File
        get() = storageProviderFactory.getStorage().tempFile

    /**
     * Rebuilds trimmer clips, each at ZoomLevel.X1 speed because speed is not stored. Missing
     * trimmer data returns null and leaves the file alone. Trimmer data with zero sources runs
     * flush, which drops the trimmer and volume entries, then returns null.
     */
    override val primaryStorage: SessionData? get() {
        val trimmerData = SessionJsonSerializer.readTrimmer(file) ?: return null
        return trimmerData.run {
            val editorSources = ArrayList<VideoRecordRange>()

            for (editorSource in sources) {
                editorSources.add(
                    VideoRecordRange(
                        sourceUri = editorSource.sourceUri,
                        playFromMs = editorSource.fromPositionMs,
                        playToMs = editorSource.toPositionMs,
                        rotation = editorSource.rotation,
                        type = editorSource.type,
                        pipApplied = editorSource.pipApplied,
                        additionalAudioSourceUri = editorSource.additionalAudioSourceUri,
                        durationMs = editorSource.durationMs,
                        containsAudio = editorSource.containsAudio,
                        speed = ZoomLevel.X1.scale
                    )
                )
            }
            if (editorSources.isEmpty()) null
            else SessionData(
                type = EditorMode.TRIMMER,
                videoRecords = editorSources,
                musicTrack = audioTrackHolder.value.session
            )
        } ?: run {
            flush()
            return null
        }
    }

    /**
     * Reading the getter once ensures the folder and session.txt exist before writing. Null
     * settings are handed to the serializer unchanged.
     */
    override fun setAspectSettings(settings: AspectSettings?) {
        val file = file
        SessionJsonSerializer.writeAspect(file, settings)
    }

    /**
     * Same conversion for the editor list, typed EDITOR. An empty editor list runs flushAll, which
     * rebuilds the session file from the entries it keeps, and then returns null.
     */
    override val mediaStorage: SessionData? get() {
        val editorData = SessionJsonSerializer.readEditor(file) ?: return null
        return editorData.run {
            val editorSources = ArrayList<VideoRecordRange>()

            for (editorSource in sources) {
                editorSources.add(
                    VideoRecordRange(
                        sourceUri = editorSource.sourceUri,
                        playFromMs = editorSource.fromPositionMs,
                        playToMs = editorSource.toPositionMs,
                        rotation = editorSource.rotation,
                        type = editorSource.type,
                        pipApplied = editorSource.pipApplied,
                        additionalAudioSourceUri = editorSource.additionalAudioSourceUri,
                        durationMs = editorSource.durationMs,
                        containsAudio = editorSource.containsAudio,
                        speed = ZoomLevel.X1.scale
                    )
                )
            }

            if (editorSources.isEmpty()) null
            else SessionData(
                type = EditorMode.EDITOR,
                videoRecords = editorSources,
                musicTrack = audioTrackHolder.value.session
            )
        } ?: run {
            flushAll()
            return null
        }
    }

    override fun getAspectSettings(): AspectSettings? {
        return SessionJsonSerializer.readAspect(file)
    }

    /**
     * Goes through mediaStorage, so an empty editor list here also runs flushAll. With no editor
     * data the result is an empty list.
     */
    override fun getVideoRanges(): List<VideoRecordRange> =
        mediaStorage?.videoRecords?.filterIsInstance<VideoRecordRange>().orEmpty()

    /**
     * Reads the stored captions language, passing Language.ENGLISH to the serializer.
     */
    override fun getFrameSink(): Language? {
        return SessionJsonSerializer.readCaptionsLanguage(file, Language.ENGLISH)
    }

    /**
     * requireNotNull throws IllegalArgumentException naming the Uri when the loader returns null.
     */
    override fun loadBitmap(uri: Uri): Bitmap = requireNotNull(imageLoader.loadBitmap(uri, true)) { "Cannot load bitmap $uri" }

    /**
     * The ALPHA_8 copy keeps only the alpha channel and is mutable.
     */
    override fun decodeBitmap(uri: Uri): Bitmap {
        return loadBitmap(uri).copy(Bitmap.Config.ALPHA_8, true)
    }

    /**
     * The copy is named by timestamp plus extension; for example, a content Uri of type image/png
     * becomes <timestamp>.png. If openInputStream returns null, no file is written but its Uri is
     * still returned.
     */
    override fun copyToDir(uri: Uri, targetDir: File, contentResolver: ContentResolver): Uri {
        val extension = resolveFileExtension(uri, contentResolver).let { extension ->
            if (extension.isNullOrEmpty()) {
                ""
            } else {
                ".$extension"
            }
        }

        val outputFile = File(targetDir, "${mediaFileNameHelper.currentTimestamp()}$extension")

        contentResolver.openInputStream(uri)?.use { inputStream ->
            outputFile.outputStream().use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }

        return Uri.fromFile(outputFile)
    }

    /**
     * Always writes under the fixed name cover_picture_bitmap as PNG at quality 100, passing false
     * as the final flag.
     */
    override fun saveBitmap(bitmap: Bitmap): Uri? {
        return objectToFileManager.saveImage(
            "cover_picture_bitmap",
            bitmap,
            Bitmap.CompressFormat.PNG,
            100,
            false
        )
    }

    /**
     * Saves an immutable ARGB_8888 copy under the UUID text as PNG. The final flag is the negation
     * of overwrite.
     */
    override fun saveBitmapAs(uuid: ParcelUuid, bitmap: Bitmap, overwrite: Boolean): Uri? {
        return objectToFileManager.saveImage(
            uuid.toString(),
            bitmap.copy(Bitmap.Config.ARGB_8888, false),
            Bitmap.CompressFormat.PNG,
            100,
            !overwrite
        )
    }

    /**
     * Same call as saveBitmapAs, but WEBP, and the bitmap is passed as given.
     */
    override fun exportBitmap(uuid: ParcelUuid, bitmap: Bitmap, overwrite: Boolean): Uri? {
        return objectToFileManager.saveImage(
            uuid.toString(),
            bitmap,
            Bitmap.CompressFormat.WEBP,
            100,
            !overwrite
        )
    }

    override fun writeBuffer(id: String, buffer: ByteBuffer): Uri? {
        return objectToFileManager.saveGif(id, buffer)
    }

    fun readEntryPoint(): EditorScreen {
        val file = file
        val str = SessionJsonSerializer.readEntryPoint(file)
        return EditorScreen.fromValue(str)
    }

    fun writeEntryPoint(entryPoint: EditorScreen) {
        val file = file
        SessionJsonSerializer.writeEntryPoint(file, entryPoint.toString())
    }

    /**
     * Removes only the trimmer and volume entries; editor data, camera track, aspect and entry
     * point stay.
     */
    override fun flush() {
        val file = file
        SessionJsonSerializer.clearTrimmer(file)
        SessionJsonSerializer.clearVolume(file)
    }

    /**
     * deleteSessionFile discards everything, so the kept entries are all read first: camera track,
     * aspect settings, entry point, trimmer sources and camera recordings. Trimmer sources are
     * written back into the editor entry. Volume, captions language and the old editor list are
     * not written back.
     */
    override fun flushAll() {
        val cameraTrack = readSessionData()
        val settings = getAspectSettings()
        val endPoint = readEntryPoint()
        val file = file
        val editorSource: SerializableVideoParams? =
            SessionJsonSerializer.readTrimmer(file)
        val cameraRecordings: List<SerializableCameraRecording> =
            SessionJsonSerializer.readCameraRecordings(file)
        deleteSessionFile()
        if (editorSource != null) SessionJsonSerializer.writeEditor(file, editorSource)
        if (cameraRecordings.isNotEmpty()) SessionJsonSerializer.writeCameraRecordings(
            file,
            cameraRecordings
        )
        if (cameraTrack != null) writeSessionData(cameraTrack)
        // Aspect settings and entry point are written even when absent, unlike the conditional
        // writes above.
        setAspectSettings(settings)
        writeEntryPoint(endPoint)
    }

    private fun writeSessionData(cameraTrack: SerializableCameraTrackParams?) {
        SessionJsonSerializer.writeCameraTrack(file, cameraTrack)
    }

    /**
     * Empties the cache folder and the session file but keeps the camera track. The write
     * afterwards recreates the folder and file through the file getter. Returns FileTree.clear's
     * result.
     */
    override fun clearCache(): Boolean {
        val cameraTrack = readSessionData()
        val cleared = FileTree.clear(storageProviderFactory.getStorage().audioFile)
        deleteSessionFile()
        writeSessionData(cameraTrack)
        return cleared
    }

    /**
     * Empties tempDir and reports FileTree.clear's result.
     */
    override fun isReleased(): Boolean {
        return FileTree.clear(tempDir)
    }

    override fun createTrackRange(
        trackData: TrackData,
        startOffsetMs: Long,
        startOffsetMsOnSource: Long,
        durationMs: Long,
        trackOffset: Long,
    ): EditorMusicEffect {
        val fileSize = musicDataExtractor.getFileSize(trackData.localUri)
        // Share of the source the requested span covers once trackOffset wraps around the source
        // size. With size 10000, offset 25000 and duration 12000, (5000 + 12000) / 10000 = 1.7, so
        // the audio is looped 1.7 times. A size of 0 makes the modulo throw ArithmeticException.
        val heuristic = (trackOffset % fileSize + durationMs).toDouble() / fileSize
        // Looping needs both the flag and a ratio above 1.0. An unknown MIME type or a null loop
        // result keeps the original Uri.
        val localUri =
            if (musicPlaybackParams.isEnabled() && heuristic > 1.0) {
                val sourceMimeType = trackData.localUri.getMimeTypeByMetadata(context)
                if (sourceMimeType.isNullOrEmpty()) {
                    trackData.localUri
                } else {
                    // The looped WAV goes under the draft storage's thumbnail folder, named by
                    // timestamp.
                    val outputFile = File(
                        draftManager.getStorage().getThumbnailFile(),
                        "${mediaFileNameHelper.currentTimestamp()}.wav"
                    )

                    // toFile throws IllegalArgumentException unless localUri has the file scheme.
                    val sourceFile = trackData.localUri.toFile()

                    repeatedAudioMaker.loop(
                        source = sourceFile,
                        dest = outputFile,
                        loopCount = heuristic
                    )?.let { Uri.fromFile(it) } ?: trackData.localUri
                }
            } else {
                trackData.localUri
            }

        // When looping succeeded, the looped file's size replaces fileSize. min then caps the
        // length; for example, duration 12000 against an unlooped size of 10000 gives 10000.
        val (durationMs, fullSoundSize) =
            if (localUri == trackData.localUri) durationMs to fileSize
            else durationMs to musicDataExtractor.getFileSize(localUri)

        val id = ParcelUuid(trackData.id)
        val title = trackData.title
        val artist = trackData.artist

        val type = MusicEffectType.CAMERA_TRACK

        val origFileTrimOffsetMs = startOffsetMsOnSource
        val soundOffsetMs = startOffsetMs

        // trackData.localUri goes last even when localUri points at the looped copy.
        return EditorMusicEffect(
            id,
            localUri,
            min(durationMs, fullSoundSize),
            origFileTrimOffsetMs,
            soundOffsetMs,
            1.0f,
            0,
            localUri,
            min(durationMs, fullSoundSize),
            null,
            l_2.c.a(),
            title,
            fullSoundSize,
            null,
            type,
            artist,
            trackData.localUri
        )
    }

    /**
     * Free bytes times 8 gives bits, which are divided by the bitrate for the resolved output size
     * and speed, halved, and floored to whole seconds. For example, 1e9 free bytes and a bitrate
     * of 8e6 give 1000, halved to 500 seconds, so totals up to 500000 ms pass.
     */
    override fun hasEnoughSpace(totalDurationMs: Long, speed: Float): Boolean {
        val freeSpaceWithBitsPerByte =
            StatFs(cacheFile.path).availableBytes * Byte.SIZE_BITS.toFloat()
        val streamResolution = mediaResolutionProvider.streamResolution
        val outputSize =
            mediaSizeResolver.resolveSize(streamResolution, aspectRatioProvider.provide())
        val availableRecordSeconds = floor(
            (freeSpaceWithBitsPerByte / RecordingParams.computeBitrateWithAudio(
                outputSize.width,
                outputSize.height,
                speed
            )) * MAX_CAPACITY_THRESHOLD
        ).toLong()
        return totalDurationMs <= TimeUnit.MILLISECONDS.convert(availableRecordSeconds, TimeUnit.SECONDS)
    }

    override fun setFrameSink(captionsLanguage: Language?) {
        SessionJsonSerializer.writeCaptionsLanguage(file, captionsLanguage)
    }

    /**
     * Deletes each direct entry of the cache folder that the predicate accepts. A missing folder
     * makes listFiles null, so nothing happens, and File.delete leaves non-empty directories in
     * place.
     */
    override fun filterFiles(verify: (File) -> Boolean) {
        val files = cacheFile.listFiles()
        files?.forEach { file ->
            if (verify.invoke(file)) {
                file.delete()
            }
        }
    }

    /**
     * Overwrites the editor entry with the ranges and the transitions' class simple names. Speed
     * is not saved, which is why readers restore ZoomLevel.X1.
     */
    override fun applyTracks(videoRanges: List<VideoRecordRange>, transitions: List<TransitionData>) {
        val editorSources = videoRanges.map { videoRange ->
            SerializableVideoParams.SerializableVideoSourceParams(
                videoRange.sourceUri,
                videoRange.playFromMs,
                videoRange.playToMs,
                videoRange.durationMs,
                videoRange.rotation,
                videoRange.type,
                videoRange.pipApplied,
                videoRange.additionalAudioSourceUri,
                videoRange.containsAudio
            )
        }
        val timeRangeNames = transitions.map { timeRange ->
            timeRange.type.clazz.simpleName
        }
        SessionJsonSerializer.writeEditor(
            file,
            SerializableVideoParams(editorSources, timeRangeNames)
        )
    }

    /**
     * Overwrites the trimmer entry the same way, with an empty transition list.
     */
    override fun applyRanges(videoRanges: List<VideoRecordRange>) {
        val editorSources = videoRanges.map { videoRange ->
            SerializableVideoParams.SerializableVideoSourceParams(
                videoRange.sourceUri,
                videoRange.playFromMs,
                videoRange.playToMs,
                videoRange.durationMs,
                videoRange.rotation,
                videoRange.type,
                videoRange.pipApplied,
                videoRange.additionalAudioSourceUri,
                videoRange.containsAudio
            )
        }
        SessionJsonSerializer.writeTrimmer(
            file,
            SerializableVideoParams(editorSources, emptyList())
        )
    }

    override fun hashOf(hashCodeProducer: Any): String {
        return mediaFileNameHelper.createNameFromHash(hashCodeProducer)
    }

    /**
     * Copies the clip into the cache folder and returns the range with only sourceUri replaced.
     */
    override fun clampRange(videoRange: VideoRecordRange): VideoRecordRange {
        Log.d(TAG, "Save video = $videoRange")
        val cameraPath = copyVideoToStorage(videoRange)
        logSessionFileStructure()
        val cameraRangeCopy = videoRange.copy(sourceUri = cameraPath)
        return cameraRangeCopy
    }
}
