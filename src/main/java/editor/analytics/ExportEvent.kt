/*
 * Export events; ExportFinished carries every exported video's info and the success flag.
 */
package editor.analytics

import analytics.Event
import app.media2.VideoInfo

sealed class ExportEvent : Event {
    data class ExportFinished(
        val info: List<VideoInfo>,
        val exportSuccess: Boolean,
    ) : ExportEvent()
}
