package app.effects2

/**
 * A helper of the editor that is set up before use and stopped after; both steps default to
 * nothing.
 */
interface EditorUtilityManager {
    fun initialize() {}
    fun stop() {}
}
