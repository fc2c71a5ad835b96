/*
 * Editor limits and defaults, with durations in milliseconds, overridable per instance through the
 * data class constructor or copy.
 */
package app.timeline2

data class MusicEditorConfig(
    val minAudioDurationMs: Long = 100,
    val minVoiceRecordingMs: Long = 100,
    val musicTimelineCount: Int = 4,
    val maxTracks: Int = 10,
    val musicEditorVibrateActionDurationMs: Long = 2,
    val timelineScale: Float = 1f
)
