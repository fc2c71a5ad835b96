/*
 * Pairs a source uuid with one timed audio buffer for delivery.
 */
package app.video.export

import android.os.ParcelUuid
import app.media.TimedBuffer

data class AudioFrameParams(
    val uuid: ParcelUuid,
    val data: TimedBuffer
)
