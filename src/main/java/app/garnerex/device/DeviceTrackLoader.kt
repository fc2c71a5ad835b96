/*
 * Supplies a cached, flat list of local audio tracks from two sources: audio files under the
 * current draft's directory and music rows in the device MediaStore. loadTracks builds the merged
 * list only while needsReload is set, then serves title-filtered copies of the cache.
 * addOnNewDataListener registers a MediaStore content observer and a file observer on the draft
 * directory. Their events consult the caller's callback and mark the cache stale when it returns
 * true, and release removes both observers. Categories are not offered: isAvailable is false and
 * loadCategories throws.
 */
package app.garnerex.device

import android.annotation.SuppressLint
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.FileObserver
import android.provider.MediaStore
import android.provider.MediaStore.Audio.AudioColumns.ARTIST
import android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC
import android.provider.MediaStore.MediaColumns.DATA
import android.provider.MediaStore.MediaColumns.DATE_ADDED
import android.provider.MediaStore.MediaColumns.DISPLAY_NAME
import android.provider.MediaStore.MediaColumns.DURATION
import android.util.Log
import app.draft2.DraftManager
import app.draft2.FileObserverFactory
import app.draft2.SoundKind
import app.draft2.SortOrder
import app.effects2.MediaType
import app.media.MediaDurationProvider
import app.ui2.matches
import audio.browser.AudioTrack2
import audio.browser.MusicLibraryRepository
import audio.browser.TrackCategory
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceTrackLoader(
    private val context: Context,
    private val draftManager: DraftManager,
    private val audioDurationExtractor: MediaDurationProvider
) : MusicLibraryRepository {

    companion object {
        /**
         * Used both as the query target and as the URI the content observer watches, so the two
         * stay in step.
         */
        private val audioUri: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    }

    /**
     * Lists the columns that cursorToTrack reads by name; dropping one makes its getColumnIndex
     * return -1.
     */
    @SuppressLint("InlinedApi")
    private val projection = arrayOf(
        DISPLAY_NAME,
        DATA,
        DURATION,
        DATE_ADDED,
        ARTIST
    )

    /**
     * Caches of the last successful load; trackList is the merged result served on later calls.
     */
    private var deviceTracks = listOf<AudioTrack2>()
    private var audioDirTracks = listOf<AudioTrack2>()
    private var trackList = listOf<AudioTrack2>()
    /**
     * Observer callbacks run on other threads, so the flag is volatile for loadTracks to see their
     * writes.
     */
    @Volatile
    private var needsReload = true

    /**
     * Held so release can unregister exactly what addOnNewDataListener registered.
     */
    private var contentObserver: ContentObserver? = null
    private var fileObserver: FileObserver? = null


    override fun isAvailable(): Boolean = false

    /**
     * Callers must check isAvailable first, because this always throws.
     */
    override suspend fun loadCategories(
        category: TrackCategory?,
        sortOrder: SortOrder,
        filter: String
    ): DataResult<List<TrackCategory>> =
        throw UnsupportedOperationException("${DeviceTrackLoader::class.java.name} has no categories")

    /**
     * NONE yields null, which lets the resolver use its default order. Any other value appends the
     * enum's string form after the DATE_ADDED column name.
     */
    private fun buildSortOrder(sortOrder: SortOrder): String? =
        if (sortOrder == SortOrder.NONE) {
            null
        } else {
            DATE_ADDED + " " + sortOrder
        }

    private suspend fun loadTracksFromAudioDir(): List<AudioTrack2> =
        withContext(Dispatchers.IO) {
            // walk descends the whole draft directory tree, directories included; the media-type
            // check keeps only audio files.
            draftManager.current.value.dir.walk()
                .filter { MediaType.fromFileName(it.name) == MediaType.AUDIO }
                .mapNotNull {
                    // Files whose duration cannot be read are skipped
                    try {
                        AudioTrack2.createLocal(
                            it.nameWithoutExtension,
                            Uri.fromFile(it),
                            audioDurationExtractor.getDurationMsFromPath(it.path)
                        )
                    } catch (e: IllegalArgumentException) {
                        Log.w("DeviceTrackLoader", "DurationExtractor exception: ${e.message}")
                        null
                    } catch (e: IOException) {
                        Log.w("DeviceTrackLoader", "DurationExtractor exception: ${e.message}")
                        null
                    }
                }
                .toList()
        }

    private suspend fun loadTracksFromDevice(sortOrder: SortOrder): List<AudioTrack2> =
        withContext(Dispatchers.IO) {
            // The selection keeps only rows flagged as music, and a null cursor gives an empty
            // list rather than failing.
            val cursor = context.contentResolver.query(
                audioUri,
                projection,
                IS_MUSIC + " != 0",
                null,
                buildSortOrder(sortOrder)
            ) ?: return@withContext listOf()

            // Each element is the same cursor moved to its next row. This works only because map
            // reads the current row before the sequence advances.
            val result =
                generateSequence { if (cursor.moveToNext()) cursor else null }
                    .map(this@DeviceTrackLoader::cursorToTrack)
                    .toList()

            cursor.close()

            return@withContext result
        }

    private fun cursorToTrack(cursor: Cursor): AudioTrack2 {
        // The stored file path becomes a file URI, so entries compare equal to draft-directory
        // files with the same path.
        val trackUri = Uri.fromFile(File(cursor.getString(cursor.getColumnIndex(DATA))))
        val trackName = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME))
        val artistIndex = cursor.getColumnIndex(ARTIST)
        // The artist column may hold null, which is passed on as a null artist.
        val trackArtist = if (cursor.isNull(artistIndex)) {
            null
        } else {
            cursor.getString(artistIndex)
        }
        val duration = cursor.getLong(cursor.getColumnIndex(DURATION))
        return AudioTrack2.createLocal(trackName, trackUri, duration, trackArtist)
    }

    override suspend fun loadTracks(
        category: TrackCategory?,
        type: SoundKind,
        sortOrder: SortOrder,
        filter: String,
        offset: Int,
        limit: Int
    ): DataResult<List<AudioTrack2>> {
        return try {
            if (needsReload) {
                // This is cleared before the loads, so a change flagged during them triggers
                // another reload; a failed load sets it again so it is retried on the next call.
                needsReload = false
                audioDirTracks = loadTracksFromAudioDir()
                deviceTracks = loadTracksFromDevice(sortOrder)
                // Draft-directory tracks come first, so when both sources list the same file URI
                // the directory entry is kept. Sort order applies only to the device rows, and
                // only at reload time.
                trackList = (audioDirTracks + deviceTracks).distinctBy { it.uri }
            }

            // Filtering runs on every call over the cached list, so a new filter needs no reload.
            DataResult.Success(trackList.filter { matches(it.title, (filter)) })
        } catch (t: Throwable) {
            // Any failure, cancellation included, marks the cache stale so the next call tries the
            // full load again.
            needsReload = true
            Log.w("DeviceTrackLoader", t)
            DataResult.Failure(ErrorResult.Unknown())
        }
    }

    @SuppressLint("InlinedApi")
    override fun addOnNewDataListener(onNewDataAvailable: () -> Boolean) {
        val audioListener =
            object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) {
                    // The cache is marked stale only when the caller's callback accepts the
                    // change.
                    if (onNewDataAvailable()) {
                        needsReload = true
                    }
                }

                override fun deliverSelfNotifications(): Boolean = true
            }
        // Descendant URIs are watched too, so changes to single media items also notify.
        context.contentResolver.registerContentObserver(audioUri, true, audioListener)

        // Only deletions and files closed after writing count as changes to the draft directory.
        // The observer keeps watching the directory read here.
        val fileObserver = FileObserverFactory.createObserver(
            draftManager.current.value.dir,
            FileObserver.DELETE or FileObserver.CLOSE_WRITE
        ) { _, _ ->
            if (onNewDataAvailable()) {
                needsReload = true
            }
        }
        fileObserver.startWatching()

        contentObserver = audioListener
        this.fileObserver = fileObserver
    }

    /**
     * Each step is skipped when nothing was registered, and clearing the fields makes a repeated
     * call do nothing.
     */
    override fun release() {
        contentObserver?.let {
            context.contentResolver.unregisterContentObserver(it)
        }
        contentObserver = null

        fileObserver?.stopWatching()
        fileObserver = null
    }
}
