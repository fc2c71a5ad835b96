/*
 * Holds one voice recording's id, file path, and start and stop positions in milliseconds.
 */
package app.editor3

import android.os.ParcelUuid

data class VoiceRecord (
    val id: ParcelUuid,
    val startPositionMs: Long,
    val stopPositionMs: Long,
    val voiceRecordingFilepath: String
)
