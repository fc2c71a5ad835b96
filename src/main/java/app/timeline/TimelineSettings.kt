package app.timeline

import app.objecteditor.ObjectEditorConfig

/**
 * The limits of an object-effect editor's timeline (the editors take it as their duration config).
 * The defaults: four rows, ten effects, a 2000 ms shortest effect (the blur editor's minimum, which
 * media shorter than that caps) and a 2 ms vibration, which the blur editor reads as defaultPositionMs.
 */
class TimelineSettings(
    private val maxTimelineSlots: Int = 4,
    private val minDurationMs: Long = 2_000,
    private val defaultDurationMs: Long = 2_000,
    private val maxEffectsCount: Int = 10,
    private val vibrationDurationMs: Long = 2,
) : ObjectEditorConfig {
    override fun maxTimelineSlots(): Int = maxTimelineSlots
    override fun minDurationMs(): Long = minDurationMs
    override fun defaultDurationMs(): Long = defaultDurationMs
    override fun maxEffectsCount(): Int = maxEffectsCount
    override fun defaultPositionMs(): Long = vibrationDurationMs
}
