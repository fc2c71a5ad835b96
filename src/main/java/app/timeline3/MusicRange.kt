package app.timeline3

/**
 * A stretch of the timeline, in ms, that one camera music range covers, and the offset into the
 * music at which it starts.
 */
data class MusicRange(
    val range: LongRange?,
    val offsetMs: Long
)
