/*
 * Base view model for track volume screens; it offers a helper that gives the same additional
 * audio volume to every record range.
 */
package app.editor4

import androidx.lifecycle.ViewModel
import app.video.VideoRecordRange

abstract class TrackVolumeViewModel : ViewModel() {

    /**
     * Every range from [input] receives [volume].
     */
    protected fun applyVolume(
        input: List<VideoRecordRange>,
        volume: Float,
    ): List<VideoRecordRange> = input.map {
        // Each range is copied and only its additionalAudioSourceVolume changes; the input list is
        // not modified.
        it.copy(additionalAudioSourceVolume = volume)
    }.toMutableList()
}
