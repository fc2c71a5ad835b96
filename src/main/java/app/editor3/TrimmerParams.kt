/*
 * Carries the values the trimmer is set up with. Its fields are named in two units: microseconds
 * (MicroSec) and milliseconds (Ms).
 */
package app.editor3

import android.net.Uri
import android.util.Range

data class TrimmerParams(
    val totalVideoDurationMicroSec: Long,
    val minItemDurationMicroSec: Long,
    val totalThumbsCount: Int,
    val availableDurationMs: Long,
    val videoPositionRangeMs: Range<Long>,
    val durationScreenScaleMicroSec: Long,
    val videoSourceUri: Uri,
    val lastImageReminderPart: Double
)
