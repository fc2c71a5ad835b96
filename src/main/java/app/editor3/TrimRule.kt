/*
 * Holds trim limits in milliseconds. durationRange defaults to min..max, and Range throws
 * IllegalArgumentException if min exceeds max.
 */
package app.editor3

import android.util.Range

data class TrimRule(
    val maxVideoDurationMs: Long,
    val minVideoDurationMs: Long,
    val minItemDurationMs: Long,
    val durationRange: Range<Long> = Range(minVideoDurationMs, maxVideoDurationMs)
)
