package app.analytics

import analytics.AnalyticsEvent
import analytics.EventConverter
import analytics.EventReporter
import android.util.Log
import app.config.EventSink
import editor.analytics.EditorEvent
import editor.analytics.ExportEvent
import org.json.JSONObject

class AnalyticsReporter(
    private val sender: EventSink,
    private val analyticConverter: EventConverter,
) : EventReporter {

    /**
     * Only finished exports and editor openings get a name. Every other event maps to null.
     */
    private fun eventName(event: AnalyticsEvent) = when (event) {
        is ExportEvent.ExportFinished -> "export"
        is EditorEvent.VideoEditorOpened -> "present"
        else -> null
    }

    private fun toJson(event: AnalyticsEvent): String =
        JSONObject(analyticConverter.convert(event)).toString()

    override fun report(event: AnalyticsEvent) {
        val eventName = eventName(event)
        // Unnamed events are logged and never sent.
        if (eventName.isNullOrEmpty()) {
            Log.w(TAG, "Unknown event = $event")
            return
        }

        // The converter output is wrapped in a JSONObject and sent as a string.
        val rawEvent = toJson(event)
        sender.sendEvent(eventName, rawEvent)
    }

    companion object {
        private const val TAG = "FenriroReporter"
    }
}
