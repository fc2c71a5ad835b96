/*
 * Contract for a music library source that loads category trees and offset/limit pages of tracks,
 * each wrapped in a DataResult.
 */
package audio.browser

import app.garnerex.device.DataResult
import app.draft2.SortOrder
import app.draft2.SoundKind

interface MusicLibraryRepository {
    suspend fun loadCategories(
        category: TrackCategory? = null,
        sortOder: SortOrder = SortOrder.NONE,
        filter: String = "",
    ): DataResult<List<TrackCategory>>

    suspend fun loadTracks(
        category: TrackCategory?,
        type: SoundKind,
        sortOder: SortOrder,
        filter: String,
        offset: Int,
        limit: Int,
    ): DataResult<List<AudioTrack2>>

    fun isAvailable(): Boolean

    /**
     * The listener, cache and release hooks default to no-ops, so implementations override only
     * what they need.
     */
    fun addOnNewDataListener(onNewDataAvailable: () -> Boolean) = Unit

    fun clearCache() = Unit

    fun release() = Unit
}
