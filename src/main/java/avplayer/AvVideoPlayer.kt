package avplayer

import android.content.Context
import app.video.player.PlayerControls
import app.video.player.PlayerFactory
import com.fenriro.sdk.playback.internal.avplayer.audio.AudioBackend

/** Makes the AV engine's player: the SDK's video decoders and the given audio backend. */
class AvVideoPlayer(
    private val context: Context,
    private val audioBackend: AudioBackend,
) : PlayerFactory {
    override fun create(): PlayerControls = AVPlayerWrapper(context, DefaultVideoDecoderFactory, audioBackend)
}
