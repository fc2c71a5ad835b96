package app.camera

/**
 * The camera screen the timer picker reports to: the chosen countdown, or a reset when it closes
 * without one.
 */
interface TimerStateListener {
    fun showTimer(state: TimerEntry)
    fun resetViewState()
}
