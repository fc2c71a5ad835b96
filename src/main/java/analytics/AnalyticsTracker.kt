/*
 * Contract for event sinks, plus a mapper turning an event into key-value pairs.
 */
package analytics

interface AnalyticsTracker {
    fun track(event: Event)

    interface EventMapper {
        fun map(event: Event): Map<String, Any?>
    }
}
