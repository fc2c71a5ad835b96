package analytics

/**
 * Holds logged events until a reporter is sent, then passes them and every later event to it.
 */
object AnalyticsDispatcher {
    private val pending = mutableListOf<Event>()
    private var reporter: EventReporter? = null

    @Synchronized
    fun send(reporter: EventReporter) {
        this.reporter = reporter
        pending.forEach(reporter::report)
        pending.clear()
    }

    @Synchronized
    fun log(event: Event) {
        reporter?.report(event) ?: pending.add(event)
    }
}
