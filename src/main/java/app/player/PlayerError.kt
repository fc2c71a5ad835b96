/*
 * Sealed exception hierarchy with two branches. Playback errors may carry an ErrorInfo whose
 * message becomes the exception message by default. Internal errors come from the player's own
 * state, such as a failed effect or a player used before it is ready. ErrorInfo sorts a code name
 * and message into five kinds.
 */
package app.player

import android.os.ParcelUuid

/**
 * What went wrong in a player. Playback errors come from the media (ExoPlayer's [ErrorInfo] when it
 * reports one), internal errors from the player itself.
 */
sealed class PlayerError(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {

    /**
     * The message defaults to info?.message, so a Playback built from an ErrorInfo alone still has
     * a message.
     */
    open class Playback(val info: ErrorInfo? = null, message: String? = info?.message, cause: Throwable? = null) :
        PlayerError(message, cause)

    class Source(info: ErrorInfo? = null) : Playback(info)

    /**
     * Passes null info, so a Video error's message comes only from its own argument.
     */
    sealed class Video(message: String?, cause: Throwable?) : Playback(null, message, cause) {
        class DecoderFailure(message: String, cause: Throwable?) : Video(message, cause)
    }

    open class Internal(message: String? = null) : PlayerError(message)

    class EffectFailed(val effectId: ParcelUuid, message: String? = null) : Internal(message)

    /**
     * A single shared instance, so its stack trace is captured once, when the object is first
     * created.
     */
    object NotReady : Internal("Player is not ready")

    sealed class ErrorInfo(val codeName: String, val message: String?) {
        class Unexpected(codeName: String, message: String?) : ErrorInfo(codeName, message)
        class Generic(codeName: String, message: String?) : ErrorInfo(codeName, message)
        class Source(codeName: String, message: String?) : ErrorInfo(codeName, message)
        class Renderer(codeName: String, message: String?) : ErrorInfo(codeName, message)
        class Unknown(codeName: String, message: String?) : ErrorInfo(codeName, message)
    }
}
