package app.objecteditor

/**
 * The limits an object-effect editor works with: timeline rows, effect durations and count, and
 * where the playhead starts.
 */
interface ObjectEditorConfig {
    fun maxTimelineSlots(): Int
    fun minDurationMs(): Long
    fun defaultDurationMs(): Long
    fun maxEffectsCount(): Int
    fun defaultPositionMs(): Long
}
