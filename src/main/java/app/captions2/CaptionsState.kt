/*
 * A closed set of captions job states, where InProgress may carry an optional code and Success
 * carries the resulting caption list.
 */
package app.captions2

sealed class CaptionsState {
    object Unknown : CaptionsState()
    object Idle : CaptionsState()
    object NotStarted : CaptionsState()
    data class InProgress(val code: Int? = null) : CaptionsState()
    object Cancelled : CaptionsState()
    data class Success(val captions: List<CaptionsData>) : CaptionsState()
    object Failure : CaptionsState()
}
