package state

import common.TimelineMessage

/**
 * Messages of the music editor besides the timeline ones.
 */
sealed class MusicEditorMessage : TimelineMessage() {
    object TracksLimitReached : MusicEditorMessage()
    object RecordingError : MusicEditorMessage()
    object FileDeletionError : MusicEditorMessage()
    object NotEnoughTimeForRecording : MusicEditorMessage()
}
