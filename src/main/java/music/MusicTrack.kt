package music

import android.net.Uri

/**
 * A music track of the edited video, handed to the host when the trimmer opens.
 */
data class MusicTrack(
    val uri: Uri,
    val title: String,
)
