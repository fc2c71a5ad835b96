/*
 * A tracker that drops every event; its private constructor leaves one shared instance.
 */
package analytics

class NoOpAnalyticsTracker private constructor() : AnalyticsTracker {
    override fun track(event: Event) = Unit

    companion object {
        val instance = NoOpAnalyticsTracker()
    }
}
