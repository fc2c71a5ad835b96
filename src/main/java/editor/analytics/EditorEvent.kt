/*
 * Editor events; VideoEditorOpened carries the entry-point screen as its only payload.
 */
package editor.analytics

import analytics.Event
import app.video.EditorScreen

sealed class EditorEvent : Event {
    data class VideoEditorOpened(val entryPoint: EditorScreen) : EditorEvent()
}
