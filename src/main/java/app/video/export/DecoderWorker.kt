/*
 * One thread runs decode while stop, seek and releaseBuffer act on the same worker, so the fields
 * they share are volatile. The decoding player from the factory reports back through
 * formatListener, which updates the source window and decode params and forwards seek events.
 * Frames reach the callback from the surface texture listener or from the buffer output, and
 * decode ends with one stop or error event.
 */
package app.video.export

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import app.gl.GlUtils
import app.video.VideoRecordRange
import avplayer.TimeWindow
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
import java.util.concurrent.atomic.AtomicInteger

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
    videoRecordRange: VideoRecordRange,
    val callback: Callback,
) {
    /**
     * canUseHardware is asked once, while the worker is built, to pick the output;
     * onOutputSelected then receives that output from init.
     */
    interface Callback {
        fun canUseHardware(): Boolean
        fun onFrame(worker: DecoderWorker, data: DecoderEvent)
        fun onOutputSelected(selectedOutput: DecoderOutput) = Unit
    }

    /**
     * texName is the external GL texture that the SurfaceTexture, and the Surface over it, draw
     * into.
     */
    class Resources(val texName: Int, val surfaceTexture: SurfaceTexture, val surface: Surface)

    /**
     * Ids count up from 1 across all workers through the shared atomic counter.
     */
    val id: Int = nextId.incrementAndGet()

    var range: VideoRecordRange = videoRecordRange

    /** The part of the source the decoder reports, in microseconds. */
    @Volatile
    var source = TimeWindow(0L, Long.MAX_VALUE)
        private set

    /**
     * Follows source, so it changes whenever the decoder reports a new range.
     */
    val durationUs: Long get() = source.durationUs

    @Volatile
    var isEndOfStream = false
        private set

    /**
     * Starts at the range's playFromMs in microseconds, so 1500 ms gives 1,500,000.
     */
    @Volatile
    private var seekUs = TimeUnit.MILLISECONDS.toMicros(videoRecordRange.playFromMs)

    /**
     * This one object is the surface output's lock and the lock carried by every texture event.
     */
    private val lock = drawerFactory()

    val resources: Resources? = if (callback.canUseHardware()) {
        val texName = GlUtils.createExternalTexture()
        val surfaceTexture = SurfaceTexture(texName)
        Resources(texName, surfaceTexture, Surface(surfaceTexture))
    } else {
        // Null selects the buffer output below.
        null
    }

    @Volatile
    private var decodeParams: DecodeParams? = null

    @Volatile
    private var player: DecodingPlayer? = null

    @Volatile
    private var stopped = false

    /**
     * Kotlin initialises properties in declaration order. This reads resources and is reported by
     * init, so it must stay between them; out of order it would see unset fields.
     */
    private val output: DecoderOutput = resources?.let { res ->
        val surfaceOutput = SurfaceOutput(res.surface, lock)
        // Frames that arrive before the decoder reports decode params are dropped. The null
        // handler lets the listener run on an arbitrary thread.
        res.surfaceTexture.setOnFrameAvailableListener({
            decodeParams?.let { params ->
                callback.onFrame(this, DecoderEvent.TextureEvent(res.texName, res.surfaceTexture, lock, surfaceOutput.presentationTimeUs, params))
            }
        }, null)
        surfaceOutput
    } ?: BufferOutput(object : FrameSource.FrameListener {
        override fun onFrame(params: DecodeParams, index: Int, data: ByteBuffer, presentationTimeUs: Long, flags: Int) {
            // The index is the one the caller later hands to releaseBuffer.
            callback.onFrame(this@DecoderWorker, DecoderEvent.BufferEvent(params, index, data, presentationTimeUs, flags))
        }
    })

    private val formatListener = object : DecodingPlayer.Listener {
        override fun onSeekPerformed(position: Long) {
            callback.onFrame(this@DecoderWorker, DecoderEvent.SeekPerformedEvent(position))
        }

        // Only the range is kept, its last value becoming the window end.
        override fun onRangeChanged(range: LongRange, count: Int) {
            source = TimeWindow(range.first, range.last)
        }

        override fun onDecodeParamsChanged(params: DecodeParams) {
            decodeParams = params
        }

        // Read on each access, so assigning a new range changes the draw params the decoder sees.
        override val formatDrawParams: DecodingPlayer.Listener.FormatDrawParams
            get() = DecodingPlayer.Listener.FormatDrawParams(range.drawParams, renderSize)
    }

    init {
        // Runs after output is set, because init follows that declaration.
        callback.onOutputSelected(output)
    }

    /**
     * Blocks until the range is decoded, [stop] is called or decoding fails.
     */
    fun decode() {
        val event = try {
            // A failure to create the decoder becomes an ErrorEvent through the outer catch.
            val decoder = decoderFactory.createDecoder(context, range.sourceUri, output, formatListener)
            // Stored before seeking, so stop, seek and releaseBuffer from another thread can reach
            // the running player.
            player = decoder
            val state = try {
                // A stop that came before the decoder existed skips playback and ends as a stop.
                if (stopped) {
                    Player.PlaybackState.PAUSED
                } else {
                    decoder.seekTo(seekUs)
                    decoder.play()
                }
            } finally {
                // clear runs even when seek or play throws, and the exception still reaches the
                // outer catch.
                decoder.clear()
            }
            isEndOfStream = state == Player.PlaybackState.FINISHED
            // stopped is checked first, so a stop is never reported as an error. Any other end
            // state, such as PAUSED without a stop, becomes an ErrorEvent.
            if (stopped || state == Player.PlaybackState.FINISHED) {
                DecoderEvent.StopEvent
            } else {
                DecoderEvent.ErrorEvent(IllegalStateException("Decoding of ${range.sourceUri} ended as $state"))
            }
        } catch (e: Exception) {
            DecoderEvent.ErrorEvent(e)
        }
        // Each decode call sends exactly one final event, on the thread that called decode.
        callback.onFrame(this, event)
    }

    fun stop() {
        stopped = true
        // Before decode creates the player this only sets the flag, which decode checks before
        // seeking.
        player?.pause()
    }

    fun pause() = stop()

    /** Moves decoding to [timeUs] of the source; before decode() it is where decoding starts. */
    fun seek(timeUs: Long) {
        seekUs = timeUs
        // A seek after the end clears isEndOfStream until the player finishes again.
        isEndOfStream = false
        player?.seekTo(timeUs)
    }

    /**
     * The buffer decoder takes the index of a frame it may reuse through setVolume.
     */
    fun releaseBuffer(index: Int) {
        player?.setVolume(index)
    }

    private companion object {
        val nextId = AtomicInteger()
    }
}
