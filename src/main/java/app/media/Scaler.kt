package app.media

import android.net.Uri

/**
 * Key of the duration cache: a uri and whether its video or its audio track was measured.
 */
data class Scaler(val uri: Uri, val scale: Boolean)
