/*
 * Contract for classifying a track Uri against a minimum duration in milliseconds.
 */
package app.draft2

import android.net.Uri

interface TrackValidator {
    fun validate(trackUri: Uri, minTrackDurationMs: Long): TrackCheckResult
}
