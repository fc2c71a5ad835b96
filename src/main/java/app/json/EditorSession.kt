/*
 * Declares the contract for an editing session that adds session files, range and track handling,
 * bitmap and buffer persistence, and changeable aspect and caption settings to the StorageLayout
 * and FileProvider roles. Implementations decide how each operation is stored or computed. Callers
 * work only with the File, Uri and value types declared here.
 */
package app.json

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid
import app.captions2.Language
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import app.transitions.TransitionData
import app.video.VideoRecordRange
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import java.io.File
import java.nio.ByteBuffer
import app.draft2.FileProvider
import app.draft2.StorageLayout
import app.draft2.TrackData

interface EditorSession : StorageLayout, FileProvider {
    val sessionId: String
    val cacheFile: File
    val outputFile: File
    val tempDir: File
    fun isReleased(): Boolean
    /**
     * The speed parameter defaults to 1.0F, so a caller checking a recording at normal rate only
     * needs to pass its total duration.
     */
    fun hasEnoughSpace(totalDurationMs: Long, speed: Float = 1.0F): Boolean
    fun flush()
    fun clearCache(): Boolean
    fun clampRange(videoRange: VideoRecordRange): VideoRecordRange
    fun hashOf(hashCodeProducer: Any): String
    fun applyRanges(videoRanges: List<VideoRecordRange>)
    /**
     * Transitions are passed together with the ranges they sit between, so both lists must
     * describe the same timeline.
     */
    fun applyTracks(videoRanges: List<VideoRecordRange>, transitions: List<TransitionData>)
    /**
     * The nullable Uri return means callers must handle a save that yields no location.
     */
    fun saveBitmap(bitmap: Bitmap): Uri?
    fun saveBitmapAs(uuid: ParcelUuid, bitmap: Bitmap, overwrite: Boolean): Uri?
    fun exportBitmap(uuid: ParcelUuid, bitmap: Bitmap, overwrite: Boolean): Uri?
    fun loadBitmap(uri: Uri): Bitmap
    fun decodeBitmap(uri: Uri): Bitmap
    fun writeBuffer(id: String, buffer: ByteBuffer): Uri?
    fun createTrackRange(
        trackData: TrackData,
        startOffsetMs: Long,
        startOffsetMsOnSource: Long,
        durationMs: Long,
        trackOffset: Long
    ): EditorMusicEffect

    fun copyToDir(uri: Uri, targetDir: File, contentResolver: ContentResolver): Uri
    /**
     * The predicate receives each candidate File; what happens to matching files is left to the
     * implementation.
     */
    fun filterFiles(targetPredicate: ((File) -> Boolean))
    fun getVideoRanges(): List<VideoRecordRange>

    /**
     * A session's aspect settings and frameSink can be replaced after creation.
     */
    fun getAspectSettings(): AspectSettings?
    fun setAspectSettings(settings: AspectSettings?)
    /**
     * Despite the getter's name, the value is a nullable captions Language, and the setter takes
     * the same type.
     */
    fun getFrameSink(): Language?
    fun setFrameSink(captionsLanguage: Language?)
}
