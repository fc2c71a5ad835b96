package app.media.encoding

import android.os.ParcelUuid
import java.util.UUID

/**
 * An audio source of a recording. When any track is primary, the others are mixed quieter.
 */
interface TrackInput {
    val id: ParcelUuid
    val type: String
    val isPrimary: Boolean

    class Default(
        override val id: ParcelUuid = ParcelUuid(UUID.randomUUID()),
        override val type: String = "default",
        override val isPrimary: Boolean = false
    ) : TrackInput
}
