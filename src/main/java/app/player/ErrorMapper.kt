/*
 * Turns a playback error into a PlayerError.ErrorInfo variant, chosen by its ExoPlayer error type,
 * and keeps the error code name plus a message.
 */
package app.player

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackException

fun PlaybackException.toErrorInfo(): PlayerError.ErrorInfo {
    // A plain PlaybackException has no type, so it always maps to Unknown.
    return when (this@toErrorInfo) {
        is ExoPlaybackException -> when (this@toErrorInfo.type) {
            // The typed cause accessors on ExoPlaybackException check the type, so each branch
            // must read only the accessor paired with its value. Every branch except 3 reports the
            // wrapped cause's message, which can be null.
            2 -> PlayerError.ErrorInfo.Unexpected(
                codeName = this@toErrorInfo.errorCodeName,
                message = this@toErrorInfo.unexpectedException.message
            )

            3 -> PlayerError.ErrorInfo.Generic(
                codeName = this@toErrorInfo.errorCodeName,
                message = this@toErrorInfo.message
            )

            0 -> PlayerError.ErrorInfo.Source(
                codeName = this@toErrorInfo.errorCodeName,
                message = this@toErrorInfo.sourceException.message
            )

            1 -> PlayerError.ErrorInfo.Renderer(
                codeName = this@toErrorInfo.errorCodeName,
                message = this@toErrorInfo.rendererException.message
            )

            else -> PlayerError.ErrorInfo.Unknown(
                codeName = this@toErrorInfo.errorCodeName,
                message = this@toErrorInfo.message
            )
        }

        else -> PlayerError.ErrorInfo.Unknown(
            codeName = this@toErrorInfo.errorCodeName,
            message = this@toErrorInfo.message
        )
    }
}
