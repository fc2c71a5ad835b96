package app.timeline3

import app.draft2.TrackData

/**
 * Track effect information: its track and where it is placed in time.
 */
data class TrackEffectInfo(
    val trackData: TrackData,
    val startOffsetMs: Long,
    val startOffsetMsOnSource: Long,
    val durationMs: Long
)
