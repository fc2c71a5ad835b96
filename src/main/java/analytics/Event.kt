package analytics

interface Event

/**
 * An AR effect action (eventName) on a mask (maskName) in a screen, for the host's tracker.
 */
data class AnalyticsEvent(val eventName: String, val maskName: String, val screen: String) : Event
