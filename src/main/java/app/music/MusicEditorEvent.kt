package app.music

import common.TimelineMessage

/**
 * Music editor failures reported to the user besides the timeline messages.
 */
sealed class MusicEditorEvent : TimelineMessage() {
    object NativeLibsError : MusicEditorEvent()
}
