/*
 * Holds the current TrackData session, exposes it as LiveData, and lets callers publish it again
 * through restore.
 */
package app.draft2

import androidx.lifecycle.LiveData

interface SessionHolder {
    var session: TrackData?
    val sessionLiveData: LiveData<TrackData?>
    fun restore()
}
