package app.video.export

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import app.gl.GlUtils
import app.video.VideoRecordRange
import com.fenriro.sdk.ve.media.BufferOutput
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.DecoderOutput
import com.fenriro.sdk.ve.media.DecodingPlayer
import com.fenriro.sdk.ve.media.FrameSource
import com.fenriro.sdk.ve.media.Player
import com.fenriro.sdk.ve.media.SurfaceOutput
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.ve.media.h_2
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Decodes one record range and hands every decoded frame, then a stop or error event, to the
 * callback. The output is chosen when the worker is built, on the thread whose GL context draws
 * the frames: a surface texture for the hardware decoder, or YUV buffers otherwise.
 */
internal class DecoderWorker(
    private val context: Context,
    private val decoderFactory: VideoDecoderFactory,
    drawerFactory: () -> h_2.a_2,
    private val renderSize: Size,
    private val videoRecordRange: VideoRecordRange,
    private val callback: Callback,
) {
    interface Callback {
        fun canUseHardware(): Boolean
        fun onFrame(worker: DecoderWorker, data: DecoderEvent)
        fun onOutputSelected(selectedOutput: DecoderOutput)
    }

    class Resources(val texName: Int, val surfaceTexture: SurfaceTexture, val surface: Surface)

    private val lock = drawerFactory()

    val resources: Resources? = if (callback.canUseHardware()) {
        val texName = GlUtils.createExternalTexture()
        val surfaceTexture = SurfaceTexture(texName)
        Resources(texName, surfaceTexture, Surface(surfaceTexture))
    } else {
        null
    }

    @Volatile
    private var decodeParams: DecodeParams? = null

    @Volatile
    private var player: DecodingPlayer? = null

    @Volatile
    private var stopped = false

    private val output: DecoderOutput = resources?.let { res ->
        // The timestamp of a texture frame is known only once it is latched, from the surface.
        res.surfaceTexture.setOnFrameAvailableListener({
            decodeParams?.let { params ->
                callback.onFrame(this, DecoderEvent.TextureEvent(res.texName, res.surfaceTexture, lock, -1L, params))
            }
        }, null)
        SurfaceOutput(res.surface, lock)
    } ?: BufferOutput(object : FrameSource.FrameListener {
        override fun onFrame(params: DecodeParams, index: Int, data: ByteBuffer, presentationTimeUs: Long, flags: Int) {
            callback.onFrame(this@DecoderWorker, DecoderEvent.BufferEvent(params, index, data, presentationTimeUs, flags))
        }
    })

    private val formatListener = object : DecodingPlayer.Listener {
        override fun onSeekPerformed(position: Long) = Unit

        override fun onRangeChanged(range: LongRange, count: Int) = Unit

        override fun onDecodeParamsChanged(params: DecodeParams) {
            decodeParams = params
        }

        override val formatDrawParams: DecodingPlayer.Listener.FormatDrawParams
            get() = DecodingPlayer.Listener.FormatDrawParams(videoRecordRange.drawParams, renderSize)
    }

    init {
        callback.onOutputSelected(output)
    }

    /**
     * Blocks until the range is decoded, [stop] is called or decoding fails.
     */
    fun decode() {
        val event = try {
            val decoder = decoderFactory.createDecoder(context, videoRecordRange.sourceUri, output, formatListener)
            player = decoder
            val state = if (stopped) {
                Player.PlaybackState.PAUSED
            } else {
                decoder.seekTo(TimeUnit.MILLISECONDS.toMicros(videoRecordRange.playFromMs))
                decoder.play()
            }
            decoder.clear()
            if (stopped || state == Player.PlaybackState.FINISHED) {
                DecoderEvent.StopEvent
            } else {
                DecoderEvent.ErrorEvent(IllegalStateException("Decoding of ${videoRecordRange.sourceUri} ended as $state"))
            }
        } catch (e: Exception) {
            DecoderEvent.ErrorEvent(e)
        }
        callback.onFrame(this, event)
    }

    fun stop() {
        stopped = true
        player?.pause()
    }

    /**
     * The buffer decoder takes the index of a frame it may reuse through setVolume.
     */
    fun releaseBuffer(index: Int) {
        player?.setVolume(index)
    }
}
