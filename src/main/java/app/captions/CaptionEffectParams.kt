/*
 * One caption: its id, start and end times, and text.
 */
package app.captions

import java.util.UUID

data class CaptionEffectParams(
    val uuid: UUID,
    val startMs: Long,
    val endMs: Long,
    val text: String
)
