package state

/**
 * A voice recording started (isStart) or stopped at time ms on the timeline.
 */
data class RecordingEvent(val isStart: Boolean, val time: Int)
