/*
 * Holds one caption: its identifier, start and end times, and text.
 */
package app.captions2

import java.util.UUID

data class CaptionsData(
    val uuid: UUID,
    val startTime: Long,
    val endTime: Long,
    val text: String
)
