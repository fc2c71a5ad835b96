/*
 * Decodes one video clip on the executor and feeds its frames, in order, to the base export task's
 * frame processing on the thread that calls runExport. DecoderWorker reports each decoded frame
 * through FrameCallback, which puts it on a blocking queue. runExport takes events from that queue
 * and keeps only frames whose timestamps fall inside videoRange. It stores the current one in
 * savedDecodedData and calls processFrame, and drawFrame renders that stored event. Buffer frames
 * are uploaded into three YUV textures, while surface frames arrive as a texture. Stopping at the
 * range end, on an encode error or on onStop halts the worker and drains the queue, releasing held
 * buffers and unlocking texture locks.
 */
package app.export

import android.content.Context
import android.opengl.GLES30
import android.os.SystemClock
import android.util.Log
import android.util.Size
import app.effect.EffectRenderer
import app.errors.DecodeException
import app.errors.ExportCanceledException
import app.export3.ExportParams
import app.gl.GlUtils
import app.gl.Viewport
import app.video.TimeBundle
import app.video.VideoRecordRange
import app.video.export.DecoderEvent
import app.video.export.DecoderWorker
import com.fenriro.sdk.ve.media.BufferOutput
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.DecoderOutput
import com.fenriro.sdk.ve.media.SurfaceOutput
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.ve.media.YuvTextureUtils
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import app.ui2.TimeUtils

private const val TAG = "ExportTask"

internal class VideoExportWork(
    context: Context,
    videoDecoderFactory: VideoDecoderFactory,
    params: ExportParams,
    index: Int,
    timeOffsetNs: Long,
    effects: EffectRenderer,
    encoding: VideoEncoderWrapper,
    timesData: LongArray,
    speedData: FloatArray,
    private val videoRange: VideoRecordRange,
    useFallbackDecoder: Boolean,
    private val executor: Executor,
) : BaseExportTask(
    params,
    index,
    timeOffsetNs,
    effects,
    encoding,
    timesData,
    speedData
) {
    /**
     * Texture names for the YUV planes; all zeros means they are not generated yet, which
     * handleFrameData checks before the first upload.
     */
    private val yuvTextures = IntArray(3)
    /**
     * Frame most recently passed to processFrame; drawFrame reads it, so reading it before the
     * first in-range frame would throw UninitializedPropertyAccessException.
     */
    private lateinit var savedDecodedData: DecoderEvent
    /**
     * Assigned only in onOutputSelected; runExport and requestStop both use it, so the worker must
     * select an output first or the lateinit access throws.
     */
    private lateinit var queue: BlockingQueue<DecoderEvent>

    inner class FrameCallback(
        private val useFallbackDecoder: Boolean,
    ) : DecoderWorker.Callback {
        // Hardware decoding is offered unless the fallback decoder was requested.
        override fun canUseHardware() = !useFallbackDecoder

        override fun onFrame(worker: DecoderWorker, data: DecoderEvent) {
            // put blocks the decoder thread while the queue is full, which for surface output
            // means until the loop has taken the previous frame.
            queue.put(data)
        }

        override fun onOutputSelected(selectedOutput: DecoderOutput) {
            // Capacity 1 for surface output lets at most one texture frame wait with its lock
            // held, while buffer output may queue without bound.
            val drawerCount = when (selectedOutput) {
                is SurfaceOutput -> 1
                is BufferOutput -> Int.MAX_VALUE // allow to queue unlimited count of data
            }
            queue = LinkedBlockingQueue(drawerCount)
        }
    }

    private val callback: FrameCallback = FrameCallback(useFallbackDecoder)

    private val worker = DecoderWorker(
        context = context,
        decoderFactory = videoDecoderFactory,
        drawerFactory = { ExportLock() },
        renderSize = Size(ExportDefaults.width, ExportDefaults.height),
        videoRecordRange = videoRange,
        callback = callback
    )

    /**
     * Set by onError, possibly from another thread, and read when StopEvent arrives to turn a
     * normal stop into ExportCanceledException.
     */
    @Volatile
    private var encodeFailed = false


    private fun clearYuvTextures() {
        // GL silently ignores zero names, so this is harmless when the textures were never
        // generated.
        GLES30.glDeleteTextures(yuvTextures.size, yuvTextures, 0)
        GlUtils.checkGlError("Clear YUV Textures")
    }

    /**
     * Handles a CPU-side frame: uploads its planes, stops once past playToMs, processes it when at
     * or after playFromMs, then returns the decoder buffer.
     */
    private fun handleFrameData(event: DecoderEvent.BufferEvent, listener: BaseExportTask.FrameCallback) {
        // check if not initialized
        if (yuvTextures.all { it == 0 }) {
            // Textures are generated and configured once, from the first frame's decode
            // parameters.
            applyDecodeParams(event.decodeParams)
        }
        YuvTextureUtils.uploadFrame(event.decodeParams, yuvTextures, event.data)

        val currTimeNs = TimeUtils.millisToMicros(event.presentationTimeUs)
        // A frame past the end of the range stops decoding and is neither processed nor drawn.
        if (currTimeNs > TimeUtils.millisToNanos(videoRange.playToMs)) {
            Log.d(TAG,"Request stop from handleFrameData")
            requestStop()
            return
        }
        // Frames before playFromMs are uploaded but not processed; decodeTime is measured from
        // playFromMs.
        if (currTimeNs >= TimeUtils.millisToNanos(videoRange.playFromMs)) {
            val decodeTime =
                currTimeNs - TimeUtils.millisToNanos(videoRange.playFromMs)
            savedDecodedData = event
            listener.onFrame(
                TimeUtils.nanosToMillis(decodeTime)
            )
            processFrame(decodeTime)
        }
        // The buffer goes back to the decoder only after processFrame, since drawFrame reads
        // event.data from it.
        worker.releaseBuffer(event.dataIndex)
    }

    /**
     * Latches the newest image into the surface's texture, then releases the event's lock.
     */
    private fun handleSurfaceTexture(event: DecoderEvent.TextureEvent, listener: BaseExportTask.FrameCallback) {
        event.surface.updateTexImage()
        event.lock.unlock()

        // SurfaceTexture timestamps are in nanoseconds; e.g. with playFromMs 1000 and a timestamp
        // of 1,500,000,000, decodeTime is 500,000,000 ns and the listener gets 500 ms.
        val currTimeNs = event.surface.timestamp
        if (currTimeNs > TimeUtils.millisToNanos(videoRange.playToMs)) {
            Log.d(TAG,"Request stop from handleSurfaceTexture")
            requestStop()
            return
        }
        if (currTimeNs >= TimeUtils.millisToNanos(videoRange.playFromMs)) {
            val decodeTime = currTimeNs - TimeUtils.millisToNanos(videoRange.playFromMs)
            savedDecodedData = event
            listener.onFrame(
                TimeUtils.nanosToMillis(decodeTime)
            )
            processFrame(decodeTime)
        }
    }

    private fun applyDecodeParams(params: DecodeParams) {
        GlUtils.genTextures(yuvTextures)
        YuvTextureUtils.setupTextures(params, yuvTextures)
    }

    private fun logStats(startTimeNs: Long, endTimeNs: Long) {
        // Average is elapsed time divided by frameCount, e.g. 2,000,000,000 ns over 100 frames
        // gives 20,000,000 ns; with no frames it logs 0.
        val avgFrameSpeed = if (frameCount > 0) {
            TimeUtils.formatDuration((endTimeNs - startTimeNs) / frameCount)
        } else {
            0
        }
        val totalTime = TimeUtils.formatDuration(endTimeNs - startTimeNs)
        Log.d(TAG, "Video processing stats: num frames = $frameCount," +
                " AVG speed = $avgFrameSpeed ms." +
                " Time = $totalTime"
        )
    }

    /**
     * Stops the worker and empties the queue: buffer frames go back to the decoder and texture
     * frames are unlocked. Any other event, such as StopEvent or ErrorEvent, is put back so
     * runExport still receives it.
     */
    private fun requestStop() {
        Log.d(TAG,"requestStop")
        worker.stop()
        // clean frame queue
        val events = ArrayList<DecoderEvent>()
        queue.drainTo(events)
        events.forEach {
            when (it) {
                is DecoderEvent.BufferEvent -> worker.releaseBuffer(it.dataIndex)
                is DecoderEvent.TextureEvent -> it.lock.unlock()
                else -> queue.put(it)
            }
        }
    }

    override fun onError(exception: Throwable) {
        Log.w(TAG, "Failed to encode video frame", exception)
        // The flag makes runExport end with ExportCanceledException instead of returning normally
        // once the worker stops.
        encodeFailed = true
        requestStop()
    }

    @Throws(DecodeException::class, ExportCanceledException::class, InterruptedException::class)
    override fun runExport(listener: BaseExportTask.FrameCallback) {
        // Decoding runs on the executor while this thread consumes the queue; the loop ends only
        // on StopEvent or by throwing.
        executor.execute { worker.decode() }
        try {
            var endTimeNs = 0L
            val startTimeNs = SystemClock.elapsedRealtimeNanos()
            while (true) {
                when (val data = queue.take()) {
                    is DecoderEvent.BufferEvent -> handleFrameData(
                        event = data,
                        listener = listener
                    )

                    is DecoderEvent.TextureEvent -> handleSurfaceTexture(
                        event = data,
                        listener = listener
                    )

                    is DecoderEvent.ErrorEvent -> {
                        // YUV textures are deleted on both the ErrorEvent and StopEvent exits.
                        clearYuvTextures()
                        throw DecodeException(data.exception)
                    }

                    is DecoderEvent.StopEvent -> {
                        clearYuvTextures()
                        if (encodeFailed) {
                            // if encode was failed then throw exception
                            throw ExportCanceledException()
                        }
                        endTimeNs = SystemClock.elapsedRealtimeNanos()
                        break
                    }

                    else -> {
                        Log.w(TAG, "decode - $data")
                    }
                }
            }
            logStats(startTimeNs, endTimeNs)
        } finally {
            // Releases the worker's surface objects and texture on every exit, including
            // exceptions, whenever the worker created them.
            worker.resources?.apply {
                surfaceTexture.release()
                surface.release()
                GLES30.glDeleteTextures(1, intArrayOf(texName), 0)
            }
        }
    }

    override fun drawFrame(
        drawer: EffectRenderer,
        currentTime: Float,
        timeBundle: TimeBundle,
        viewport: Viewport
    ) {
        // Buffer frames draw from the YUV textures filled in handleFrameData; texture frames draw
        // the texture named in the event.
        when (val event = savedDecodedData) {
            is DecoderEvent.BufferEvent -> {
                drawer.drawYuvFrame(
                    currentTimeSec = currentTime,
                    decodeParams = event.decodeParams,
                    yuvTexHandles = yuvTextures,
                    buffer = event.data,
                    timeBundle = timeBundle,
                    viewport = viewport,
                    offscreen = 0,
                    swapFrameBuffers = false
                )
            }

            is DecoderEvent.TextureEvent -> {
                drawer.drawTextureFrame(
                    currentTime = currentTime,
                    texName = event.texName,
                    timeBundle = timeBundle,
                    viewport = viewport,
                    decodeParams = event.decodeParams,
                    offscreen = 0,
                    swapFrameBuffers = false
                )
            }

            else -> {
                Log.w(TAG, "Unhandled state - $event")
            }
        }
    }

    override fun onStop() {
        Log.d(TAG, "VideoExportWork stop()")
        requestStop()
    }
}
