/*
 * Sends only two kinds of event, a finished export and an opened video editor, to the event sink,
 * as a fixed name plus the mapper's output encoded as a JSON string. Any other event is logged as
 * a warning and dropped.
 */
package app.analytics

import analytics.AnalyticsTracker
import analytics.Event
import analytics.EventReporter
import android.util.Log
import app.config.EventSink
import editor.analytics.EditorEvent
import editor.analytics.ExportEvent
import org.json.JSONObject

class AnalyticsReporter(
    private val licenseController: EventSink,
    private val eventMapper: AnalyticsTracker.EventMapper,
) : EventReporter {

    private fun eventName(event: Event) = when (event) {
        is ExportEvent.ExportFinished -> "export"
        is EditorEvent.VideoEditorOpened -> "present"
        else -> null
    }

    private fun toJson(event: Event): String =
        JSONObject(eventMapper.map(event)).toString()

    override fun report(event: Event) {
        val eventName = eventName(event)
        // Checking the name first means unnamed events never reach eventMapper or the sink.
        if (eventName.isNullOrEmpty()) {
            Log.w(TAG, "Unknown event = $event")
            return
        }

        val rawEvent = toJson(event)
        licenseController.sendEvent(eventName, rawEvent)
    }

    companion object {
        private const val TAG = "FenriroReporter"
    }
}
