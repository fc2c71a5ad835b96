package app.captions.model

import app.captions2.CaptionsData
import java.util.UUID

/** A caption row of the picker; [isPlaying] marks the caption being played. */
data class PickerItem(val captions: CaptionsData, val isPlaying: Boolean) {
    val id: UUID get() = captions.uuid
}
