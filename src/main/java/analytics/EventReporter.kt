/*
 * Receiver the dispatcher hands each event to, queued ones first.
 */
package analytics

interface EventReporter {
    fun report(event: Event)
}
