/*
 * EditorUtilityManager implementation whose stop call does nothing.
 */
package app.effects2

internal class NoOpRenderer: EditorUtilityManager {
    override fun stop() {}
}
