package app.editorstate

/**
 * What the captions panel shows while captions are generated.
 */
sealed class CaptionsUiState {
    object Idle : CaptionsUiState()
    data class Progress(val progress: Int) : CaptionsUiState()
    object Error : CaptionsUiState()
    object Finished : CaptionsUiState()
    object Done : CaptionsUiState()
}
