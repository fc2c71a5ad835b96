/*
 * An effect's id, timeline index, and start and duration in milliseconds.
 */
package app.model

import android.os.ParcelUuid

interface TimelineEffect {
    val uuid: ParcelUuid
    val timelineIndex: Int
    val startOnTimelineMs: Long
    val effectDurationMs: Long
}
