// Stand-in for the engine SDK's timed audio filter argument: an ffmpeg filter applied to one track
// between two times.
package com.fenriro.sdk.ve.media

import android.os.ParcelUuid
import app.effects.media.Rational

data class GalleryArgs(
    val id: ParcelUuid,
    val startSec: Rational,
    val endSec: Rational,
    val filterArgs: String
)
