/*
 * Packs a track picker request into a Bundle and reads it back as Params, and the result is a
 * TrackData. Both methods share four keys: the sound kind, the last provided track, and two
 * durations in milliseconds.
 */
package app.effects.media

import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import app.contract.ResultContract
import app.draft2.SoundKind
import app.draft2.TrackData

class TrackPickerContract : ResultContract<Intent, TrackData>() {

    companion object {

        /**
         * lastProvidedTrackData may be null, and parseBundle then reads it back as null.
         */
        fun createBundle(type: SoundKind, lastProvidedTrackData: TrackData?,
                         minDuration: Long,
                         videoDuration : Long
        ): Bundle = bundleOf(
            "EXTRA_TRACK_TYPE" to type,
            "EXTRA_LAST_PROVIDED_TRACK" to lastProvidedTrackData,
            "EXTRA_MIN_TRACK_DURATION_MS" to minDuration,
            "EXTRA_VIDEO_DURATION_MS" to videoDuration,
        )

        /**
         * Missing or mistyped extras fall back to SoundKind.TRACK and to durations of zero. No
         * check relates minDuration to videoDuration.
         */
        fun parseBundle(bundle: Bundle): Params {
            return Params(
                type = bundle.getSerializable("EXTRA_TRACK_TYPE") as? SoundKind ?: SoundKind.TRACK,
                lastProvidedTrackData = bundle.getParcelable("EXTRA_LAST_PROVIDED_TRACK"),
                minDuration = bundle.getLong("EXTRA_MIN_TRACK_DURATION_MS", 0),
                videoDuration = bundle.getLong("EXTRA_VIDEO_DURATION_MS", 0),
            )
        }
    }

    data class Params(
        val type: SoundKind,
        val lastProvidedTrackData: TrackData?,
        val minDuration: Long,
        val videoDuration: Long
    )
}
