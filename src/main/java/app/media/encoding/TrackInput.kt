package app.media.encoding

import android.os.ParcelUuid
import java.util.UUID

/**
 * An audio source of a recording. When any track is primary, the others are mixed quieter; an
 * external track is not the device microphone.
 */
interface TrackInput {
    val trackId: ParcelUuid
    val type: String
    val isPrimary: Boolean
    val isExternal: Boolean

    class Default(
        override val trackId: ParcelUuid = ParcelUuid(UUID.randomUUID()),
        override val type: String = "default",
        override val isPrimary: Boolean = false,
        override val isExternal: Boolean = true
    ) : TrackInput

    /** The device microphone, recorded with or without [echoCanceler]. */
    class Audio @JvmOverloads constructor(
        val echoCanceler: Boolean,
        override val trackId: ParcelUuid = ParcelUuid(UUID.randomUUID())
    ) : TrackInput {
        override val type: String = "audio"
        override val isPrimary: Boolean = true
        override val isExternal: Boolean = false
    }
}
