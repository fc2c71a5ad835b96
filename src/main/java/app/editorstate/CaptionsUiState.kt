package app.editorstate

import app.model.CaptionsState

/**
 * The captions sheet states the view model's captions status moves to: nothing started is the
 * start panel, a lost connection waits, a run that ended without captions starts over.
 */
object CaptionsUiState {
    val Idle: CaptionsState = CaptionsState.Start
    val Error: CaptionsState = CaptionsState.Waiting
    val Finished: CaptionsState = CaptionsState.Start
    val Done: CaptionsState = CaptionsState.Editing

    fun Progress(progress: Int): CaptionsState = CaptionsState.Progress(progress)
}
