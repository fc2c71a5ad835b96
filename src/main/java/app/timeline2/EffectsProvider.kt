/*
 * Contract for supplying a list of timeline actions.
 */
package app.timeline2

interface EffectsProvider {
    fun provide(): List<TimelineAction>
}
