/*
 * Exports an edited timeline to one video file. Each clip's play length is split into one slot per
 * millisecond, speed effects set a factor per slot, and the factors are summed into per-slot
 * timestamps and per-clip durations in nanoseconds. export() then makes an EGL context current and
 * builds the mask and effect renderers. It gathers audio from each clip, the clip's optional extra
 * track and the music effects, and hands each clip in turn to a video or picture stage that feeds
 * one shared encoder. cancel() may run on another thread: it raises a volatile flag checked
 * between steps and stops the running stage, while waitUntilDone() waits on the lock export()
 * holds for the encoding part.
 */
package app.export

import java.io.File
import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.Uri
import android.opengl.GLES20
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.util.SparseArray
import android.util.SparseLongArray
import app.editor2.BufferUtils
import app.editor2.DurationHelper
import app.editor2.computeLengthInRange
import app.editor2.computeTimelineOffset
import app.effect.EffectRenderer
import app.effect.MaskFactory
import app.effects2.ExportCallback
import app.effects2.MediaType
import app.effects2.Resolution
import app.errors.CaptionsException
import app.errors.ExportCanceledException
import app.errors.ExportException
import app.errors.MediaProcessingException
import app.export3.ExportListener
import app.export3.ExportParams
import app.gl.EglCore
import app.gl.EglSurface
import app.gl.GlUtils
import app.media.MediaFormatParams
import app.media.RecordingParams
import app.media.encoding.EncoderConfig
import app.render.RenderMode
import app.video.VideoRecordRange
import app.video.export.SyncTimeReader
import com.fenriro.sdk.core.effects.l_2
import com.fenriro.sdk.ve.media.y_2
import effect.timeline.SpeedTimedEffect
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import slideshow.ExifFileSlide
import slideshow.InsideScaler
import app.ui2.TimeUtils

class ExportTask2 {

    // export stage that is currently running
    @Volatile
    private var stage: BaseExportTask? = null

    /**
     * Set by cancel() on any thread and read by the export thread between steps and before each
     * clip. export() clears it when it throws early for a cancel and again in its final cleanup.
     */
    @Volatile
    private var cancelled: Boolean = false

    /**
     * Held by export() from just before the audio and encoder setup until the end of its cleanup;
     * finished is signalled just before the lock is released.
     */
    private val lock = ReentrantLock()
    private val finished = lock.newCondition()

    /**
     * Gives each clip index one slot per millisecond of playLengthMs, truncated to Int, with speed
     * 1.0 and timestamp 0, and returns the slot total; e.g. clips of 1500 and 2500 ms get 1500 and
     * 2500 slots and return 4000. computeTimestamps reads slot 0 of each clip, so each play length
     * must be at least 1 ms.
     */
    private fun initArrays(
        videos: List<VideoRecordRange>,
        speedData: SparseArray<FloatArray>,
        timesData: SparseArray<LongArray>,
    ): Int {
        var totalFrames = 0

        // compute arrays sizes for storing speed and timestamps data
        for (i in videos.indices) {
            val size = videos[i].playLengthMs.toInt()
            totalFrames += size
            speedData.put(i, FloatArray(size).apply { fill(1.0f) })
            timesData.put(i, LongArray(size))
        }

        return totalFrames
    }

    /**
     * Unlike the early check in export(), this leaves the flag set; export()'s finally block
     * clears it.
     */
    private fun checkCancelled() {
        if (cancelled) {
            throw ExportCanceledException()
        }
    }

    /**
     * Places each music effect on the output timeline: its start and the total clip duration go
     * through speedStack.computeTimelineOffset, and its length is cut so it ends no later than
     * that total. For example, a mapped total of 10000 ms, a start mapped to 8000 ms and a 5000 ms
     * effect give end 13000, clamped to 10000, so both duration fields get 2000.
     */
    private fun createMusicSources(
        params: ExportParams,
        durationHelper: DurationHelper,
    ): List<ExportAudioSource> {
        val totalVideoDuration =
            params.effects.speedStack.computeTimelineOffset(durationHelper.getTotalDuration().toLong())

        return params.musicEffects.map { c ->
            val start = params.effects.speedStack.computeTimelineOffset(c.startOnTimelineMs)
            val end = start + c.normalSpeedEffectDurationMs
            val endOnTimeline = min(totalVideoDuration, end)

            ExportAudioSource(
                uuid = c.uuid,
                sourceUri = c.playUri,
                startOnSourceMs = c.startOnSourceMs,
                effectDurationMs = endOnTimeline - start,
                startOnTimelineMs = start,
                normalSpeedEffectDurationMs = endOnTimeline - start,
                volume = c.volume,
                fadeEffect = c.fadeEffect,
            )
        }
    }

    /**
     * Builds up to two audio sources per clip: one from the clip itself and one from
     * additionalAudioSourceUri when that is not Uri.EMPTY. Any exception while reading a source
     * makes runCatching yield null, which listOfNotNull drops, so an unreadable track is left out
     * instead of failing the export. durations must already hold each clip's nanosecond length
     * from computeTimestamps.
     */
    private fun createVideoAudioSources(
        context: Context,
        params: ExportParams,
        videos: List<VideoRecordRange>,
        durations: SparseLongArray,
    ): List<ExportAudioSource> {

        val sources = mutableListOf<ExportAudioSource>()

        // track positions in timeline
        var videoOffsetMs = 0L
        var durationOffsetMs = 0L

        // create ExportAudioSource for each video
        videos.forEachIndexed { videoIndex, video ->
            val initialDuration = TimeUtils.nanosToMillis(durations[videoIndex])

            val videoSource = runCatching {
                val extractor = SyncTimeReader(context, video.sourceUri, false)
                try {

                // Sync times are divided by 1000 to get milliseconds. The start is the later of
                // playFromMs and the first sync time rounded up, e.g. playFromMs 0 and a first
                // sync time of 23500 give ceil(23.5) = 24 ms.
                val syncAhead = extractor.findNextSyncTime(Long.MIN_VALUE)
                val startFromSoureMs = max(video.playFromMs, ceil(syncAhead.toDouble() / 1000).toLong())
                val wantedDurationTo = video.playToMs - startFromSoureMs
                val availablePrevSyncTime = extractor.findPrevSyncTime(Long.MAX_VALUE)

                // The length is capped by the last sync time, found by searching back from
                // Long.MAX_VALUE, converted to milliseconds.
                val durationToSyncFrame = min(wantedDurationTo, availablePrevSyncTime / 1000)

                // in timeline
                val effectiveDurationMs = params.effects.speedStack.computeLengthInRange(
                    initialPositionMs = startFromSoureMs - video.playFromMs,
                    offsetMs = videoOffsetMs
                )

                // The timeline start is the clip's speed-adjusted offset plus the speed-adjusted
                // length of the part skipped to reach the sync point, as computeLengthInRange
                // reports from videoOffsetMs.
                ExportAudioSource(
                    uuid = video.mediaId,
                    sourceUri = video.sourceUri,
                    startOnSourceMs = startFromSoureMs,
                    effectDurationMs = initialDuration.toLong(),
                    startOnTimelineMs = durationOffsetMs + effectiveDurationMs,
                    normalSpeedEffectDurationMs = durationToSyncFrame,
                    volume = params.volumeVideo,
                    fadeEffect = l_2.c.a(),
                )
                } finally {
                    // Runs even when a lookup throws; a failing constructor never reaches the try,
                    // so there is nothing to close then.
                    extractor.close()
                }
            }.getOrNull()

            val additionalSource = runCatching {
                // A clip without an extra track yields null here and is dropped below, like a
                // failed read.
                if (video.additionalAudioSourceUri == Uri.EMPTY) {
                    return@runCatching null
                }

                val uri = video.additionalAudioSourceUri
                val extractor = SyncTimeReader(context, uri, false)
                try {

                val syncAhead = extractor.findNextSyncTime(Long.MIN_VALUE)
                val startFromSoureMs = max(video.playFromMs, ceil(syncAhead.toDouble() / 1000).toLong())
                val wantedDurationTo = video.playToMs - startFromSoureMs
                val availablePrevSyncTime = extractor.findPrevSyncTime(Long.MAX_VALUE)

                val durationToSyncFrame = min(wantedDurationTo, availablePrevSyncTime / 1000)

                // in timeline
                val effectiveDurationMs = params.effects.speedStack.computeLengthInRange(
                    initialPositionMs = startFromSoureMs - video.playFromMs,
                    offsetMs = videoOffsetMs
                )

                // A fresh random id is made for the extra track on every call, whereas the clip's
                // own source reuses video.mediaId.
                val trackId = ParcelUuid(UUID.randomUUID())

                ExportAudioSource(
                    uuid = trackId,
                    sourceUri = video.additionalAudioSourceUri,
                    startOnSourceMs = startFromSoureMs,
                    effectDurationMs = initialDuration.toLong(),
                    startOnTimelineMs = durationOffsetMs + effectiveDurationMs,
                    normalSpeedEffectDurationMs = durationToSyncFrame,
                    volume = video.additionalAudioSourceVolume,
                    fadeEffect = l_2.c.a(),
                )
                } finally {
                    extractor.close()
                }
            }.getOrNull()

            // Both offsets advance even when both sources were dropped, so later clips keep their
            // timeline positions.
            videoOffsetMs += video.playLengthMs
            durationOffsetMs += initialDuration

            sources.addAll(listOfNotNull(videoSource, additionalSource))
        }

        return sources
    }

    /**
     * Needs a current EGL context, which export() makes current just before calling this. Culling,
     * depth test and blending are turned off, the viewport covers the whole export size and the
     * clear colour is transparent black.
     */
    private fun prepareGl(size: Size) {
        // setup opengl state
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glViewport(0, 0, size.width, size.height)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GlUtils.checkGlError()
    }

    /**
     * Decides the stage type in runExportTasks: VIDEO leads to VideoExportWork, PICTURE to
     * PictureExportTask, and any other type aborts the export with CaptionsException.
     */
    private fun isVideoMimeType(mimeType: String): Boolean {
        return when (MediaType.fromMimeType(mimeType)) {
            MediaType.VIDEO -> true
            MediaType.PICTURE -> false
            else -> throw CaptionsException("Unknown file mimetype $mimeType")
        }
    }

    /**
     * Both times come from elapsedRealtimeNanos, so spent is in nanoseconds; until defaults to the
     * moment of the call.
     */
    private fun logElapsed(message: String, since: Long, until: Long = SystemClock.elapsedRealtimeNanos()) {
        val spent = until - since
        Log.d(TAG, "$message. Execution = ${TimeUtils.formatDuration(spent)} ms")
    }

    /**
     * Writes each speed effect's factor into the slots it covers. startWindow and endWindow are
     * clip indices, and startTime and endTime are slot indices in the first and last of those
     * clips, end exclusive. endWindow is capped at the last clip and endTime at the last clip's
     * slot count. Effects are applied in list order, so a later effect overwrites an earlier one
     * where they overlap.
     */
    private fun fillSpeedData(
        speedEffects: List<SpeedTimedEffect>,
        speedData: SparseArray<FloatArray>,
    ) {
        for (c in speedEffects) {
            var windowStart = c.startWindow
            val windowEnd = min(c.endWindow, speedData.size() - 1)
            var indexStart = c.startTime
            val indexEnd = c.endTime

            if (windowStart == windowEnd) {
                // effect inside one window
                // Overwrite speed data with speed coef from effect
                var indexInWindowEnd = indexEnd
                val arr = speedData[windowStart]

                indexInWindowEnd = min(arr.count(), indexInWindowEnd)
                for (i in indexStart until indexInWindowEnd) {
                    arr[i] = c.speed
                }
            } else {
                // speed effect spread on some windows
                var indexInWindowEnd = speedData[windowStart].count()

                // first and last windows have special time indexes
                for (i in indexStart until indexInWindowEnd) {
                    speedData[windowStart][i] = c.speed
                }

                // Example: startWindow 0, endWindow 2, startTime 300, endTime 200 over clips of
                // 1000, 500 and 800 slots sets slots 300–999 of clip 0, slots 0–199 of clip 2 and,
                // in the loop below, all 500 slots of clip 1.
                indexInWindowEnd = indexEnd
                indexStart = 0
                val arr = speedData[windowEnd]
                indexInWindowEnd = min(arr.count(), indexInWindowEnd)

                for (i in indexStart until indexInWindowEnd) {
                    arr[i] = c.speed
                }

                // Clips strictly between the first and the last get the factor in every slot.
                windowStart++
                while (windowStart < windowEnd) {
                    for (i in 0 until speedData[windowStart].count()) {
                        speedData[windowStart][i] = c.speed
                    }
                    windowStart++
                }
            }
        }
    }

    /**
     * Each slot's timestamp is the previous timestamp plus one slot's duration at the previous
     * slot's speed. Slot 0 is always 0, and the total stored in durations also includes the last
     * slot.
     */
    private fun computeTimestamps(
        videos: List<VideoRecordRange>,
        speedData: SparseArray<FloatArray>,
        timesData: SparseArray<LongArray>,
        durations: SparseLongArray,
    ) {
        // Create arrays for frames timestamps
        // timestamp[i] = timestamp[i-1] + frame_duration[i-1]

        for (videoIndex in videos.indices) {
            val timestamps = timesData[videoIndex]
            val speed = speedData[videoIndex]

            var timestampNs: Long = 0
            var currSpeed = speed[0]

            // With d(s) = BufferUtils.frameDuration(1, s), speeds [1, 2, 2] give timestamps [0,
            // d(1), d(1)+d(2)] and a stored duration of d(1)+2·d(2).
            for (frameIndex in 1 until timestamps.size) {
                timestampNs += BufferUtils.frameDuration(1, currSpeed)
                timestamps[frameIndex] = timestampNs

                currSpeed = speed[frameIndex]
            }

            timestampNs += BufferUtils.frameDuration(1, currSpeed)
            // Keys arrive in increasing order, the order SparseLongArray.append expects; the value
            // is the clip's total in nanoseconds, as the later nanosToMillis calls show.
            durations.append(videoIndex, timestampNs)
        }
    }

    @Throws(
        ExportException::class,
        MediaProcessingException::class,
        CaptionsException::class,
        InterruptedException::class,
    )
    /**
     * Creates and runs one stage per clip in list order, giving each the summed duration of all
     * earlier clips so its timestamps continue where the previous clip ended. On cancel the loop
     * stops without throwing; export() turns that into ExportCanceledException afterwards.
     */
    private fun runExportTasks(
        context: Context,
        videoDecoderFactory: y_2,
        params: ExportParams,
        videoRanges: List<VideoRecordRange>,
        encoderWrapper: VideoEncoderWrapper,
        effectRenderer: EffectRenderer,
        speedData: SparseArray<FloatArray>,
        timesData: SparseArray<LongArray>,
        durations: SparseLongArray,
        useHevc: Boolean,
        progressListener: ExportListener?,
    ) {
        // Sums the durations entries of earlier clips, which are nanoseconds, and is passed to
        // stages as timeOffsetNs.
        var totalOffsetMs = 0L

        // preserve sequential execution
        val singleThreadExec = Executors.newSingleThreadExecutor()
        // Total output length in ms, the denominator of the progress percentage.
        var totalDurationMs = TimeUtils.nanosToMillis(videoRanges.indices.fold(0L) { acc, i -> acc + durations[i] })

        try {
        for (i in videoRanges.indices) {
            if (cancelled) {
                break
            }

            val video = videoRanges[i]

            // The mime type decides the stage; an unknown type throws before anything is encoded
            // for this clip.
            stage = if (isVideoMimeType(video.mimeType)) {
                VideoExportWork(
                    context,
                    videoDecoderFactory,
                    params,
                    index = i,
                    timeOffsetNs = totalOffsetMs,
                    effectRenderer,
                    encoderWrapper,
                    timesData = timesData[i],
                    speedData = speedData[i],
                    video,
                    useHevc,
                    singleThreadExec,
                )
            } else {
                // Any failure opening the file or building the slide is rethrown as a
                // CaptionsException naming the output file.
                try {
                    PictureExportTask(
                        params,
                        i,
                        totalOffsetMs,
                        durations[i],
                        effectRenderer,
                        encoderWrapper,
                        timesData[i],
                        speedData[i],
                        ExifFileSlide(
                            context.contentResolver.openFileDescriptor(video.sourceUri, "r"),
                            params.size,
                        ),
                        InsideScaler(),
                    )
                } catch (e: Exception) {
                    throw CaptionsException("Error make video from picture on ${params.fileName}")
                }
            }

            // stage is volatile and cancel() may set it to null from another thread; in that case
            // ?. skips this clip's export.
            stage?.runExport { frameTimestampMs ->
                val totalExportedMs = TimeUtils.nanosToMillis(totalOffsetMs + timesData[i].getOrElse(frameTimestampMs) { durations[i] })
                // The callback value indexes this clip's timestamp array, falling back to the
                // clip's full duration when out of range. Example: totalDurationMs 20000, earlier
                // clips of 10 s and a slot timestamp of 5 s give 15000 / 20000 × 100 = 75.
                val progress = (totalExportedMs.toFloat() / totalDurationMs.toFloat() * 100)

                progressListener?.onProgressChanged(progress.roundToInt())
            }

            // Advances by the clip's full duration rather than by its last reported timestamp, so
            // the next clip starts exactly after it.
            totalOffsetMs += durations[i]
        }
        } finally {
            // Only VideoExportWork stages get this executor; shutdown lets work already submitted
            // finish but takes no new tasks.
            singleThreadExec.shutdown()
        }
    }

    @Suppress("LongMethod")
    @Throws(
        ExportException::class,
        MediaProcessingException::class,
        CaptionsException::class,
        InterruptedException::class,
    )
    /**
     * Runs one export on the calling thread and returns after the clip stages finish, or throws.
     * The slot arrays, speeds and timestamps come first. Next the EGL context is made current,
     * which must happen before the GL setup and the mask session. Then, under the lock, come the
     * audio sources, muxer config, video format and encoder, and finally the clip stages. Cleanup
     * releases the encoder, then the renderers and EGL objects, and clears the cancel flag before
     * unlocking.
     */
    fun export(
        context: Context,
        progressListener: ExportListener?,
        videoDecoderFactory: y_2,
        maskFactory: MaskFactory,
        resultFilePath: String,
        params: ExportParams,
        encoderVideoFormat: MediaFormat?,
        useHevc: Boolean,
    ) {
        val exportStartedAtNs = SystemClock.elapsedRealtimeNanos()

        Log.d(TAG, " ======= EXPORT START ======= ")

        val durationHelper = DurationHelper()
        durationHelper.setRanges(params.videoRangeList.ranges)

        val videos = params.videoRangeList.ranges
        val speedData = SparseArray<FloatArray>()
        val timesData = SparseArray<LongArray>()
        val durations = SparseLongArray()

        initArrays(videos, speedData, timesData)
        fillSpeedData(params.effects.speedStack, speedData)
        computeTimestamps(videos, speedData, timesData, durations)

        // A cancel that arrived during array setup is reported here, and the flag is cleared
        // because no finally block has been entered yet to clear it.
        if (cancelled) {
            cancelled = false
            throw ExportCanceledException()
        }

        // create an EGL context and make it current on this thread before the
        // mask renderer is created; masks are rendered in synchronous mode here
        val eglCore = EglCore(null, 2)
        // The surface is 64 × 64, while prepareGl sets the viewport to params.size.
        val eglSurface = EglSurface(eglCore, 64, 64)
        eglSurface.makeCurrent()

        prepareGl(params.size)
        GlUtils.checkGlError("Prepare GL in Export Thread")

        val maskRenderer = maskFactory.createSession(
            params.size.width,
            params.size.height,
            RenderMode.SYNCHRONOUS,
        )

        val effectRenderer = EffectRenderer.create(
            maskRenderer,
            durationHelper,
            params.effects.visualStack,
            params.effects.autocutStack,
            params.size.width,
            params.size.height,
            true,
        )

        // The lock is held from here so that waitUntilDone() blocks until the finally block below
        // signals and unlocks; a throw while setting up takes no lock.
        lock.lock()
        try {
            checkCancelled()

            // True only for Resolution.Automatic; it is passed to createPreferredVideoFormat.
            val isSquare = params.resolution == Resolution.Automatic

            val audioSourcesVideo = createVideoAudioSources(context, params, videos, durations)
            audioSourcesVideo.forEach { Log.d(TAG, "Audio track = ${it.sourceUri}, volume = ${it.volume}") }
            val audioSources = createMusicSources(params, durationHelper)
            val audioFactory = MediaExportFactory(
                context,
                audioSources,
                audioSourcesVideo,
                params.effects.speedStack,
            )

            // Any audio source, from clips or music, selects the config that also takes
            // params.extraAudioFile; with none, EncoderConfig.noAudio is used.
            val audioNotEmpty =
                !(audioSources + audioSourcesVideo).isEmpty()
            val muxerConfig = if (audioNotEmpty) {
                EncoderConfig.withAudio(params.extraAudioFile, File(resultFilePath))
            } else {
                EncoderConfig.noAudio(File(resultFilePath))
            }

            // A caller-supplied format is used as given. Otherwise one is derived from the size,
            // the HEVC preference, the highest clip speed and isSquare, and maxOf then needs at
            // least one range.
            val format = encoderVideoFormat ?: RecordingParams.createPreferredVideoFormat(
                params.size,
                params.useHevcIfPossible,
                params.videoRangeList.ranges.maxOf { it.speed },
                isSquare,
            )

            // formatParams combines the chosen format with every codec the device lists and feeds
            // the log line below.
            val allCodecs = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            val formatParams = MediaFormatParams(format, allCodecs.toList())
            Log.d(
                TAG,
                "Encoding bundle:\n" +
                        "$resultFilePath; \n" +
                        "${params.resolution}(${params.size}); ${formatParams.describe()}",
            )

            // Only the file argument is forwarded, to progressListener.onFileReady.
            val callback =
                ExportCallback { file, _, _ -> progressListener?.onFileReady(file) }

            // The encoder gets the eglCore that is current on this thread; the inner finally
            // releases the encoder before the outer finally releases eglCore.
            val encoder = VideoEncoderWrapper(
                resultFilePath,
                audioFactory,
                muxerConfig,
                eglCore,
                format,
                params,
                callback,
            )

            try {
                checkCancelled()

                val totalTaskStartNs = SystemClock.elapsedRealtimeNanos()

                // run tasks on single thread
                runExportTasks(
                    context,
                    videoDecoderFactory,
                    params,
                    videos,
                    encoder,
                    effectRenderer,
                    speedData,
                    timesData,
                    durations,
                    useHevc,
                    progressListener,
                )

                // runExportTasks leaves its loop on cancel without throwing, so this check is what
                // makes a cancelled export end in ExportCanceledException.
                checkCancelled()
                logElapsed("Total processing", totalTaskStartNs)
            } finally {
                encoder.release()
            }
        } finally {
            // The renderers are released before eglCore, while the context that was current when
            // they were created still exists.
            effectRenderer.release()
            maskRenderer.release()
            eglCore.release()
            eglSurface.release()

            val exportDoneLog =
                "Done Video: ${params.resolution}(${params.size}); ${durationHelper.getTotalDuration()} ms; $resultFilePath"

            logElapsed(exportDoneLog, exportStartedAtNs)

            Log.d(TAG, " ======= EXPORT FINISHED ======= ")

            // Cleared after every export that reached the lock, so a cancel made during this run
            // does not stop the next one.
            cancelled = false

            // Waiters on finished are woken before the lock is given up; waitUntilDone() itself
            // only needs the unlock.
            finished.signalAll()
            lock.unlock()
        }
    }

    /**
     * Can be called from any thread and returns at once. The flag is set first so the clip loop
     * and checkCancelled() see it, and then the running stage is stopped; waitUntilDone() is the
     * way to wait for export() to finish.
     */
    fun cancel() {
        cancelled = true
        stage?.onStop()
        stage = null
    }

    /**
     * Returns at once when no export holds the lock. Otherwise it returns once it has the lock,
     * which export() gives up in its finally block, after its signalAll().
     */
    fun waitUntilDone() {
        // isLocked is true when any thread holds the lock, the caller included; on the export
        // thread itself, withLock just re-enters and returns.
        if (lock.isLocked) {
            lock.withLock { }
        }
    }

    companion object {
        private const val TAG = "ExportTask"
    }
}
