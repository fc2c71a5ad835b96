/*
 * Key for cached data built from a uri, two boolean flags and an initial microsecond value. equals
 * compares all four fields and hashCode folds them with the 31-multiplier pattern, so equal keys
 * hash alike and work in hash maps.
 */
package app.video.export

import android.net.Uri

internal class CacheKey(
    private val uri: Uri,
    private val isForVideo: Boolean,
    private val isForStart: Boolean,
    private val initialUs: Long
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CacheKey) return false

        if (uri != other.uri) return false
        if (isForVideo != other.isForVideo) return false
        if (isForStart != other.isForStart) return false
        if (initialUs != other.initialUs) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uri.hashCode()
        result = 31 * result + (if (isForVideo) 1 else 0)
        result = 31 * result + (if (isForStart) 1 else 0)
        result = 31 * result + initialUs.hashCode()
        return result
    }

    override fun toString(): String {
        return "CacheKey(uri=$uri, isForVideo=$isForVideo, isForStart=$isForStart, initialUs=$initialUs)"
    }
}
