/*
 * Value holder for a timer duration in milliseconds, passed to showTimer.
 */
package app.camera

data class TimerEntry(val durationMs: Long)
