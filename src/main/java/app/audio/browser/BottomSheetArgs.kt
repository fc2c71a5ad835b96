package app.audio.browser

import android.os.Parcelable
import app.draft2.SoundKind
import app.draft2.TrackData
import kotlinx.parcelize.Parcelize

/**
 * Arguments of the track browser sheet; minDuration is the shortest accepted track in ms.
 */
@Parcelize
data class BottomSheetArgs(
    val showVolume: Boolean,
    val track: TrackData?,
    val type: SoundKind,
    val minDuration: Long,
) : Parcelable {
    fun showCurrentTrack(): Boolean = showVolume
}
