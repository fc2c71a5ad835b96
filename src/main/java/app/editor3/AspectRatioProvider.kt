/*
 * Hides where an AspectRatioMode comes from behind one provide call.
 */
package app.editor3

interface AspectRatioProvider {
    fun provide(): AspectRatioMode
}
