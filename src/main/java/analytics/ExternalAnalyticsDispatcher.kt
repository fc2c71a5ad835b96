/*
 * Forwards each event straight to the wrapped tracker, with no queueing or filtering.
 */
package analytics

class ExternalAnalyticsDispatcher(private val delegate: AnalyticsTracker) {
    fun dispatch(event: Event) = delegate.track(event)
}
