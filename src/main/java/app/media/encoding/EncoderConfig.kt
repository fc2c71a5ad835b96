package app.media.encoding

import android.net.Uri
import java.io.File

/**
 * What an encoder records besides video: the audio tracks to mix, the file the audio alone is
 * written to (EMPTY for none) and whether audio is recorded at all (by default, only with tracks).
 */
class EncoderConfig @JvmOverloads constructor(
    val tracks: List<TrackInput>,
    val audioUri: Uri,
    val isAudioDisabled: Boolean = tracks.isEmpty(),
    val outputFile: File? = null
) {
    /** The track fed from the microphone, if any. */
    val audioTrackInput: TrackInput?
        get() = tracks.firstOrNull { it.isPrimary }

    companion object {
        @JvmStatic @JvmOverloads
        fun withAudio(audioUri: Uri, outputFile: File? = null) = EncoderConfig(emptyList(), audioUri, isAudioDisabled = false, outputFile = outputFile)

        @JvmStatic @JvmOverloads
        fun noAudio(outputFile: File? = null) = EncoderConfig(emptyList(), Uri.EMPTY, isAudioDisabled = true, outputFile = outputFile)
    }
}
