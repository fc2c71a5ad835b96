/*
 * A track identified by UUID, clipped between fromMs and toMs, with consumed defaulting to false.
 */
package app.effects.media

import android.net.Uri
import java.util.UUID

data class SerializableCameraTrackParams(
    val id: UUID,
    val localUri: Uri,
    val title: String,
    val artist: String? = null,
    val fromMs: Long,
    val toMs: Long,
    val consumed: Boolean = false,
)
