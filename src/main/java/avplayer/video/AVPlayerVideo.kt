/*
 * Plays an ordered list of video ranges by driving DecoderWorker instances matched to the ranges
 * by media id, and passes every decoder event through a message queue bound to one looper thread.
 * Events from the current worker are turned into source times, spaced against a monotonic clock
 * scaled by playback speed and adjusted by the SyncTracker, then queued as scheduled messages.
 * When a scheduled message comes due it becomes a frame request for the Decoder frame listener.
 * Events from other workers only hand back resources or replace the worker. Seeks, range changes
 * and release are coordinated through seekPending, seekTargetUs, pendingSeekUs, removedWorkers and
 * releasingWorkers, and release only completes once every worker in the pool has stopped.
 */
package avplayer.video

import android.content.Context
import android.opengl.GLES30
import android.util.Log
import android.util.Size
import app.playback.sync.SyncTracker
import app.ui2.TimeUtils
import app.video.TimeBundle
import app.video.VideoRecordRange
import app.video.export.DecoderEvent
import app.video.export.DecoderWorker
import app.video.player.Decoder
import avplayer.ElapsedClock
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.ve.media.YuvTextureLoader
import app.gl.GlUtils
import app.player.PlayerError
import app.playback.PlayerState
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.properties.Delegates

/**
 * A player focused on playing video.
 */
internal class AVPlayerVideo(
    private val context: Context,
    private val frameListener: Decoder,
    drawSize: Size,
    private val videoDecoderFactory: VideoDecoderFactory,
    private val sync: SyncTracker,
) {
    /**
     * Receives player errors; in this class it is only called when a worker already using the
     * fallback decoder reports an error.
     */
    interface PlayerListener {
        /**
         * Called when the player encounters an error.
         *
         * @param error the corresponding error
         */
        fun onEvent(error: PlayerError)
    }

    /**
     * Last request given to frameListener; the drawSize setter updates it, and releaseWorker
     * compares against it to decide whether the shown frame must be cleared.
     */
    private var currentFrame: Decoder.Request? = null

    /**
     * Source time of the most recently scheduled frame, or -1 after a seek or range change
     */
    private var pendingSeekUs = -1L

    /**
     * Monotonic time at which the next frame should be presented
     */
    private var playTimeUs = 0L

    /**
     * Monotonic time of the last pause, or 0 while playing
     */
    private var lastStartUs = ElapsedClock.getUptimeUs()

    /**
     * True after a seek until the next frame is presented, so that frames are accepted while paused.
     */
    private var awaitingFrame = true

    /**
     * True from a seek request until the current worker schedules a frame.
     */
    private var seekPending = false
    /**
     * Value passed to the current worker's seek, or -1 when no seek is outstanding; while it is
     * set, resolveSeekTime drops that worker's frames, and it is cleared only by a
     * SeekPerformedEvent carrying the same time.
     */
    private var seekTargetUs = -1L

    /**
     * Invoked from the queue thread, because errors are raised while decoder events are handled.
     */
    var listener: PlayerListener? = null

    /**
     * Non-null only while a release is in progress, which also makes hasRangesChanged return
     * false; it is invoked once, after releasingWorkers becomes empty.
     */
    private var onReleased: (() -> Unit)? = null

    var drawSize: Size = drawSize
        set(value) {
            // The stored field is used for workers and frames created from now on.
            field = value
            // Update existing frame to prevent wasted rendering
            currentFrame?.params?.setDrawSize(value)
        }

    /**
     * If true, player is playing. If false, player is paused.
     */
    var playing = false
        set(value) {
            // Repeated assignments of the same value return here, so pause time is not counted
            // twice and the queue is not flushed again.
            if (field == value) {
                return
            }
            field = value
            updatePlaybackState(playing = value)
        }

    /**
     * If true, loop the video.
     */
    var looping = false

    /**
     * The current playback speed.
     */
    var playbackSpeed: Float = 1f

    /**
     * The queue holds only a weak reference to this player, so queued messages do not keep it
     * alive.
     */
    private val messageQueue = WorkerMessageQueue(WeakReference(this))

    private val workers = mutableListOf<DecoderWorker>()
    /**
     * Pool workers that must stop before a seek to another worker continues; each StopEvent from
     * one of them removes it.
     */
    private var removedWorkers: List<DecoderWorker> = emptyList()
    /**
     * Pool workers whose stop or error must arrive before onReleased can run.
     */
    private var releasingWorkers: List<DecoderWorker> = emptyList()
    /**
     * Every assignment, including one of the same value, activates the id of the worker at the new
     * index in messagePool.
     */
    private var currentDecoderIndex by Delegates.observable(0) { _, _, newIndex ->
        workers.getOrNull(newIndex)?.let { newDecoder ->
            messagePool.activate(newDecoder.id)
        }
    }

    /**
     * YUV texture names for each worker that decodes into buffers
     */
    private val surfaceTextures = mutableMapOf<DecoderWorker, IntArray>()

    /**
     * Created with 3, the same count that preloadWorkers puts into it.
     */
    private val messagePool = WorkerPool<DecoderWorker>(3)

    /**
     * Takes workers that are no longer wanted and splits them by whether their id is active in the
     * pool.
     */
    private fun updateWorkers(replacements: List<DecoderWorker>) {
        val activeSet = messagePool.activeIds()
        val pair = replacements.partition { worker -> worker.id in activeSet }
        // Workers outside the pool are released right away
        pair.second.forEach { worker ->
            releaseWorker(worker)
        }
        // Workers in the pool are released once their pending messages are handled
        releasingWorkers = pair.first
        // Each is paused and its queued messages drained; its stop or error then comes back
        // through onMessage, which shrinks releasingWorkers.
        pair.first.forEach { worker ->
            processWorkerMessages(worker)
        }
    }

    /**
     * Gives back what an unpresented event holds: it unlocks the surface lock of a texture event,
     * returns the buffer index of a buffer event, and removes the worker from the pool on error or
     * stop.
     */
    private fun handleDecodeState(
        state: DecoderEvent,
        worker: DecoderWorker,
    ) {
        when (state) {
            is DecoderEvent.TextureEvent -> {
                state.lock.unlock()
            }

            is DecoderEvent.BufferEvent -> {
                worker.releaseBuffer(state.dataIndex)
            }

            is DecoderEvent.ErrorEvent -> {
                messagePool.remove(worker)
            }

            is DecoderEvent.StopEvent -> {
                messagePool.remove(worker)
            }

            else -> Log.w("AVPlayerVideo", "Unhandled state - $state")
        }
    }

    private var videoRanges = emptyList<VideoRecordRange>()

    /**
     * Index in videoRanges of the range whose media produced the last presented frame;
     * indexOfFirst makes it -1 if no range matches.
     */
    private var currentIndex = 0

    /**
     * Puts the current worker and the next two, wrapping, under the current worker's id; with 4
     * workers and current index 3 it puts workers 3, 0 and 1, and with 2 workers the third offset
     * wraps back to the current one.
     */
    private fun preloadWorkers() {
        if (workers.isEmpty()) return
        repeat(3) { offset ->
            workers.getOrNull((currentDecoderIndex + offset) % workers.size)?.let { next ->
                messagePool.put(workers[currentDecoderIndex].id, next)
            }
        }
    }

    /**
     * Runs after the current worker stops. Looping wraps both indexes, otherwise both are clamped
     * to their last index; with 3 ranges, currentIndex 2 and no looping, nextIndex stays 2, so
     * playback finishes.
     */
    private fun advanceRange() {
        val previous = currentIndex
        val nextIndex: Int
        if (looping) {
            nextIndex = (previous + 1) % videoRanges.size
            currentDecoderIndex = (currentDecoderIndex + 1) % workers.size
        } else {
            nextIndex = (previous + 1).coerceAtMost(videoRanges.lastIndex)
            currentDecoderIndex = (currentDecoderIndex + 1).coerceAtMost(workers.lastIndex)
        }
        // The next frame anchors the clock again.
        pendingSeekUs = -1
        val finished = previous == nextIndex && !looping // Last clip finished, stop playing
        if (finished) {
            playing = false
            sync.updatePlaybackState(PlayerState.FINISHED)
            return
        } else if (nextIndex == 0) {
            sync.reset()
            sync.notifyReady()
        }
        sync.updatePlaybackState(state = PlayerState.LOADING)
        preloadWorkers()
        // Lets the queued messages of the new current worker be delivered.
        messageQueue.flush(workers[currentDecoderIndex])
    }

    /**
     * Copies the range's rotation and draw params and the player's current draw size into the
     * frame.
     */
    private fun applyFrameParams(params: DecodeParams, range: VideoRecordRange) {
        params.setRotation(range.rotation.angle)
        params.setDrawSize(drawSize)
        params.setDrawParams(range.drawParams)
    }

    /**
     * Returns the source time to schedule, -1 to drop the frame, or -2 to drop it and pause the
     * worker because it is past the end. The window is the overlap of the range's play limits,
     * converted through TimeUtils, and the source's start and end.
     */
    private fun resolveSeekTime(
        worker: DecoderWorker,
        timeOnSourceUs: Long,
    ): Long {
        // Adjust start and end of the return points of the source to reflect the section of
        // the clip that should be rendered
        val trackStartUs = max(
            a = TimeUtils.microsToNanos(worker.range.playFromMs),
            b = worker.source.startUs,
        )
        val trackEndUs = min(
            a = TimeUtils.microsToNanos(worker.range.playToMs),
            b = worker.source.endUs,
        )

        // Duration can cut the end short; startPlaying below is only possible when it does not.
        val sourceEndUs = min(
            a = worker.durationUs,
            b = trackEndUs,
        )

        // True when this worker is the current one.
        val isAlternateRequested = workers.getOrNull(currentDecoderIndex) == worker
        // The current worker waits until its seek has been performed
        val holdEOS =
            isAlternateRequested && seekTargetUs != -1L
        // The worker's end of stream, or a seek still outstanding on the current worker, drops the
        // frame.
        val isEOS = worker.isEndOfStream || holdEOS

        if (isEOS) {
            return -1 // Ignore this update
        }
        // While a seek on the current worker has scheduled nothing yet, frames past the end are
        // still let through, so the seek can show a frame.
        val startPlaying = isAlternateRequested && seekPending && trackEndUs == sourceEndUs

        if (TimeUtils.microsToNanos(TimeUtils.nanosToMicros(timeOnSourceUs)) > trackEndUs && !startPlaying) {
            return -2 // Beyond the selected content range
        }

        // A frame earlier than the track start is dropped; for example, with a start of 1_000_000,
        // a frame at 500_000 gives -1.
        val isBeforeStart = (isAlternateRequested && trackStartUs > timeOnSourceUs) ||
            timeOnSourceUs < trackStartUs

        return if (isBeforeStart) {
            -1 // Ignore this update
        } else {
            timeOnSourceUs // Perform according to time
        }
    }

    /**
     * Hands back the resources of every message queued or deferred for the worker without
     * presenting any of them.
     */
    private fun dispatchWorkerStates(worker: DecoderWorker) {
        val pending =
            messageQueue.pendingOf(worker) + messageQueue.deferredOf(worker)
        for (message in pending) handleDecodeState(message.event, worker)
    }

    /**
     * On resume, shifts the schedule by the paused time so frames keep their spacing. For example,
     * pausing at uptime 10_000_000 and resuming at 12_500_000 adds 2_500_000 to playTimeUs.
     */
    private fun updatePlaybackState(
        playing: Boolean,
    ) {
        if (playing) {
            // Add the time spent paused, if any frame has been timed yet
            val lagUs = if (lastStartUs == 0L || playTimeUs == 0L) {
                // Nothing is added when playback was not paused, or when no frame has been timed
                // yet.
                0L
            } else {
                ElapsedClock.getUptimeUs() - lastStartUs
            }
            lastStartUs = 0

            playTimeUs += lagUs
            workers.getOrNull(currentDecoderIndex)?.let { alternate ->
                messageQueue.flush(worker = alternate)
            }
            sync.updatePlaybackState(state = PlayerState.LOADING)

            preloadWorkers()
        } else {
            // Remember when playback was paused
            lastStartUs = ElapsedClock.getUptimeUs()
            // lastStartUs stays non-zero while paused, and presentFrame keeps moving it forward.
            sync.updatePlaybackState(state = PlayerState.IDLE)
        }
    }

    /**
     * Gets or creates decoders based on the current ranges.
     * Returns true if the current decoder changed.
     */
    private fun updateWorkerRanges(newRanges: List<VideoRecordRange>): Boolean {
        val currentDecoder = workers.getOrNull(currentDecoderIndex)

        // Existing workers grouped by media id, so a range keeps the workers already decoding its
        // media.
        val existingRanges = workers.groupBy { worker ->
            worker.range.mediaId
        }
        // With one range, every worker of its media is kept, for example the pair made for a
        // single range.
        val rangeMap = newRanges.map { range ->
            range to existingRanges[range.mediaId].orEmpty()
        }.let { pairs ->
            if (pairs.size > 1) {
                // With several ranges, a media's worker is only reused if it is the only one
                pairs.map { pair ->
                    val (range, workers) = pair
                    range to listOfNotNull(workers.singleOrNull())
                }
            } else {
                pairs
            }
        }

        val reusedWorkers = mutableListOf<DecoderWorker>()
        // Missing media gets a new hardware worker; reused workers are retargeted to the new
        // range.
        rangeMap.forEach { (range, existing) ->
            if (existing.isEmpty()) {
                // No worker for this media yet
                val decoder = createWorker(range, fallback = false)
                reusedWorkers.add(decoder)
            } else {
                existing.forEach { worker -> worker.range = range }
                reusedWorkers += existing
            }
        }
        // A single worker gets a second one for the same range
        val fallbackDecoders = reusedWorkers.singleOrNull()?.let { worker ->
            listOf(worker, createWorker(worker.range, fallback = false))
        } ?: reusedWorkers

        // Old workers that were not kept are released through updateWorkers.
        val defunctDecoders = fallbackDecoders.toSet().let { reusedSet ->
            workers.filter { oldDecoder -> oldDecoder !in reusedSet }
        }

        workers.clear()
        // toSet removes a worker that several ranges of the same media reuse and keeps the
        // first-seen order; such a worker ends up with the last of those ranges.
        workers.addAll(fallbackDecoders.toList().toSet())

        updateWorkers(defunctDecoders)

        val newDecoder = workers.getOrNull(currentDecoderIndex)

        // True when there was no current worker before, or the worker at the same index is now a
        // different one.
        return currentDecoder == null || currentDecoder != newDecoder
    }

    /**
     * Drops the worker's queued messages, takes it out of the pool, clears the shown frame if it
     * came from this worker, and frees its YUV textures, surface, SurfaceTexture and texture name.
     */
    private fun releaseWorker(
        worker: DecoderWorker,
    ) {
        val surfaceHolder = worker.resources

        // Drop the messages still queued for this worker
        messageQueue.pendingOf(worker)
        messageQueue.deferredOf(worker)

        messagePool.remove(worker)

        // Texture frames are matched by texture name, buffer frames by the contents of their YUV
        // texture-name array.
        val containsFrame = when (val frame = currentFrame) {
            is Decoder.Request.TextureRequest -> {
                surfaceHolder?.texName == frame.tex
            }

            is Decoder.Request.BufferRequest -> {
                surfaceTextures[worker]?.contentEquals(frame.textures) ?: false
            }

            else -> {
                false
            }
        }

        if (containsFrame) {
            // The presented frame belongs to this worker, so clear it
            frameListener.submit(null)
        }
        surfaceTextures[worker]?.let(::deleteYuvTextures)
        surfaceTextures.remove(worker)

        surfaceHolder?.surface?.release()
        surfaceHolder?.surfaceTexture?.release()

        surfaceHolder?.texName?.let { name ->
            GlUtils.deleteTexture(name)
        }
    }

    /**
     * Deletes all names in the array in one GL call, then checks for a GL error.
     */
    private fun deleteYuvTextures(it: IntArray) {
        GLES30.glDeleteTextures(
            it.size,
            it,
            0,
        )
        GlUtils.checkGlError("Clear YUV Textures")
    }

    /**
     * Maps an event to a source time to schedule or to a code: -1 drop, -2 past the end, -3 stop,
     * -4 error, -5 seek performed. The when covers every event type and has no else branch.
     */
    private fun computeMessageTime(
        msg: DecoderEvent,
        worker: DecoderWorker,
    ): Long {
        // Because decoding runs ahead of real time, some things must happen immediately.
        // Others, such as new textures, should be deferred until the appropriate time
        val sampleTimeUs = when (msg) {
            is DecoderEvent.ErrorEvent -> {
                -4L // Always perform immediately
            }

            is DecoderEvent.TextureEvent -> {
                resolveSeekTime(worker, msg.presentationTimeUs)
            }

            is DecoderEvent.BufferEvent -> {
                resolveSeekTime(worker, msg.presentationTimeUs)
            }

            is DecoderEvent.StopEvent -> {
                -3L // Always perform immediately
            }

            is DecoderEvent.SeekPerformedEvent -> {
                -5L // Always perform immediately
            }
        }
        return sampleTimeUs
    }

    /**
     * Entry point for messages delivered by the queue; scheduled ones are presented, immediate
     * ones are classified.
     */
    fun onMessage(
        msg: WorkerMessage,
    ) {
        when (msg) {
            is WorkerMessage.Scheduled -> {
                presentFrame(msg)
            }

            is WorkerMessage.Immediate -> {
                handleMessage(msg.worker, msg.event)
            }
        }
    }

    /**
     * Workers no longer in the list give -1 from indexOf, so their messages take the other-worker
     * path.
     */
    private fun handleMessage(
        worker: DecoderWorker,
        event: DecoderEvent,
    ) {
        if (workers.indexOf(worker) == currentDecoderIndex) {
            handleCurrentWorkerMessage(worker, event)
        } else {
            handleOtherWorkerMessage(worker, event)
        }
    }

    /**
     * Schedules frames from the current worker and handles its control events.
     */
    private fun handleCurrentWorkerMessage(
        worker: DecoderWorker,
        event: DecoderEvent,
    ) {
        val timeUs = computeMessageTime(event, worker)
        when (timeUs) {
            -1L -> {
                handleDecodeState(event, worker)
            }

            -2L -> {
                worker.pause()
                handleDecodeState(event, worker)
            }

            -5L -> {
                dispatchWorkerStates(worker)
                // Only the seek that is still outstanding clears the target; an earlier seek
                // finishing leaves frames held back.
                if ((event as DecoderEvent.SeekPerformedEvent).seekTimeUs == seekTargetUs) {
                    seekTargetUs = -1L
                }
            }

            -4L -> {
                // After an error the worker is freed; a worker already on the fallback decoder
                // reports a failure, any other one is replaced.
                releaseWorker(worker)
                if (worker.isFallback()) {
                    listener?.onEvent(PlayerError.Video.DecoderFailure("", null))
                } else {
                    // Retry with a fallback worker from the last scheduled position
                    val fallback = createWorker(worker.range, fallback = true)
                    // The fallback restarts at the last scheduled source time, or at 0 if nothing
                    // was scheduled since the last seek.
                    seekTargetUs = pendingSeekUs.coerceAtLeast(0L)
                    fallback.seek(timeUs = seekTargetUs)
                    pendingSeekUs = -1
                    awaitingFrame = true
                    messagePool.put(fallback.id, fallback)
                    workers[currentDecoderIndex] = fallback
                }
            }

            -3L -> {
                // A stopped worker is replaced by a fresh one with the same range and decoder
                // mode, then playback moves to the next range.
                releaseWorker(worker)
                val index = workers.indexOf(worker)
                workers[index] = createWorker(worker.range, fallback = worker.isFallback())
                advanceRange()
            }
        }
        // Only non-negative results are frames to schedule.
        if (timeUs < 0L) {
            return
        }
        // The current worker has now produced a frame, so a range move or a stopped pool worker no
        // longer resumes the seek.
        seekPending = false
        // The first frame after a seek anchors the clock: it gets a delta of 0 and is due now.
        if (pendingSeekUs == -1L) {
            playTimeUs = ElapsedClock.getUptimeUs()
            pendingSeekUs = timeUs
        }
        val baseUs = pendingSeekUs
        // Frames earlier than the last scheduled one are dropped.
        if (timeUs < baseUs) {
            handleDecodeState(event, worker)
            return
        }
        // For example, base 2_000_000, frame 2_033_000 and speed 2 give a delta of 33_000, so
        // playTimeUs moves 16_500 and the base becomes 2_033_000.
        val deltaUs = timeUs - baseUs
        pendingSeekUs = baseUs + deltaUs
        playTimeUs += (deltaUs / playbackSpeed).roundToLong()
        // When video lags behind sync, the frame is counted as skipped and its resources are
        // handed back.
        if (sync.isVideoLagging(playTimeUs)) {
            sync.skipFrame()
            handleDecodeState(event, worker)
        } else {
            playTimeUs = sync.adjustVideoTimestamp(playTimeUs)
            val msg = WorkerMessage.Scheduled(worker = worker, event = event, timeUs = timeUs)
            messageQueue.enqueue(msg, TimeUtils.nanosToMicros(playTimeUs))
        }
    }

    /**
     * Handles events from workers that are not current: it drops or pauses on time codes and
     * replaces stopped or failed workers in place.
     */
    private fun handleOtherWorkerMessage(
        worker: DecoderWorker,
        event: DecoderEvent,
    ) {
        val index = workers.indexOf(worker)
        val timeUs = computeMessageTime(event, worker)
        when (timeUs) {
            -1L -> {
                handleDecodeState(event, worker)
            }

            -2L -> {
                handleDecodeState(event, worker)
                worker.pause()
            }

            -3L -> {
                // A stopped worker is replaced at its index only if it is still in the list.
                releaseWorker(worker)
                if (index != -1) {
                    workers[index] = createWorker(worker.range, fallback = worker.isFallback())
                }
                removedWorkers = removedWorkers - worker
                // A seek to another worker waits here until every pool worker it stopped has sent
                // its StopEvent.
                if (seekPending && removedWorkers.isEmpty()) {
                    // Continue the seek once all previously active workers have stopped
                    preloadWorkers()
                    workers.getOrNull(currentDecoderIndex)?.let { current ->
                        messageQueue.flush(current)
                    }
                }
                releasingWorkers = releasingWorkers - worker
            }

            -4L -> {
                releaseWorker(worker)
                if (index != -1) {
                    // After an error the replacement always uses the hardware decoder.
                    workers[index] = createWorker(worker.range, fallback = false)
                }
                releasingWorkers = releasingWorkers - worker
            }
        }
        // Finishes a pending release once the last pool worker has stopped or failed.
        if (onReleased != null && releasingWorkers.isEmpty()) {
            messagePool.clear()
            onReleased?.invoke()
            onReleased = null
        }
        if (timeUs < 0L) {
            return
        }
        // Queued at the current play time; acceptsMessage delivers a scheduled message only while
        // its worker is current.
        val msg = WorkerMessage.Scheduled(worker = worker, event = event, timeUs = timeUs)
        messageQueue.enqueue(msg, TimeUtils.nanosToMicros(playTimeUs))
    }

    /**
     * Presents a frame whose scheduled time has come.
     */
    private fun presentFrame(msg: WorkerMessage.Scheduled) {
        // Anchors the clock if no frame has been scheduled since the last seek.
        if (pendingSeekUs == -1L) {
            playTimeUs = ElapsedClock.getUptimeUs()
            pendingSeekUs = msg.timeUs
        }
        msg.apply {
            lastSeekUs = TimeUtils.nanosToMicros(timeUs)

            // Found by media id.
            currentIndex = videoRanges.indexOfFirst { range ->
                range.mediaId == worker.range.mediaId
            }
            sync.updatePlaybackState(state = if (playing) PlayerState.PLAYING else PlayerState.IDLE)
            // Update local play time to catch up with the global offset
            val offsetUs = sync.syncToWindow(window = currentIndex, positionInWindowMs = lastSeekUs)
            playTimeUs += offsetUs

            frameListener.start()
            val frame = when (val state = event) {
                is DecoderEvent.TextureEvent -> {
                    createFrameFromSurface(worker, state)
                }

                is DecoderEvent.BufferEvent -> {
                    createFrameFromBuffer(worker, state)
                }

                else -> {
                    throw IllegalStateException("Unsupported".toString())
                }
            }
            currentFrame = frame
            // The event's lock or buffer is handed back only after the request has been submitted.
            frameListener.submit(frame)

            handleDecodeState(event, worker)

            sync.reportPosition()

            // Releases messages the queue was holding back for this worker.
            messageQueue.flush(worker)

            awaitingFrame = false
            // While paused, the lag counted on resume is measured from the last shown frame.
            if (lastStartUs != 0L) {
                // Track the most recent frame play time to keep play lag relatively accurate
                lastStartUs = ElapsedClock.getUptimeUs()
            }
        }
    }

    private fun createFrameFromBuffer(
        worker: DecoderWorker,
        event: DecoderEvent.BufferEvent,
    ): Decoder.Request.BufferRequest {
        // Three texture names per worker, made once and reused for every buffer frame until
        // releaseWorker deletes them.
        val textureSet = surfaceTextures.getOrPut(worker) {
            IntArray(3)
        }
        // All zeros means the names have not been generated yet.
        val shouldSetUpYuv = textureSet.all { it == 0 }
        if (shouldSetUpYuv) {
            prepareYuvTextures(textureSet, event.decodeParams)
        }
        YuvTextureLoader.load(event.decodeParams, textureSet, event.data)
        applyFrameParams(
            params = event.decodeParams,
            range = worker.range,
        )
        return Decoder.Request.BufferRequest(textures = textureSet, data = event.data, params = event.decodeParams)
    }

    private fun prepareYuvTextures(textures: IntArray, params: DecodeParams) {
        GlUtils.genTextures(textures)
        YuvTextureLoader.prepare(params, textures)
    }

    /**
     * Surface frames reuse the texture name carried by the event, so no upload is needed.
     */
    private fun createFrameFromSurface(
        worker: DecoderWorker,
        event: DecoderEvent.TextureEvent,
    ): Decoder.Request.TextureRequest {
        applyFrameParams(
            params = event.decodeParams,
            range = worker.range,
        )
        return Decoder.Request.TextureRequest(
            tex = event.texName,
            params = event.decodeParams,
        )
    }

    /**
     * Pauses the worker and hands back the resources of its queued frames; stop and error events
     * go back through onMessage, so the stop-tracking and release paths still run.
     */
    private fun processWorkerMessages(worker: DecoderWorker) {
        worker.pause()
        val messages = messageQueue.pendingOf(worker) + messageQueue.deferredOf(worker)
        messages.forEach { message ->
            when (val state = message.event) {
                is DecoderEvent.TextureEvent -> {
                    // Must release the surface lock, even if the source is being destroyed
                    state.lock.unlock()
                }

                is DecoderEvent.BufferEvent -> {
                    worker.releaseBuffer(state.dataIndex)
                }

                is DecoderEvent.StopEvent -> {
                    onMessage(message)
                }

                is DecoderEvent.ErrorEvent -> {
                    onMessage(message)
                }

                else -> Log.w("AVPlayerVideo", "Unhandled state - $state")
            }
        }
    }

    /**
     * Source time of the last presented frame, converted through TimeUtils; setVideoRanges uses it
     * to keep the current position.
     */
    private var lastSeekUs = 0L

    private fun DecoderWorker.isFallback(): Boolean {
        // Fallback workers are created with callbacks that refuse hardware decoding.
        return !callback.canUseHardware()
    }

    private fun createWorker(
        range: VideoRecordRange,
        fallback: Boolean,
    ): DecoderWorker {
        val decoder = DecoderWorker(
            context = context,
            decoderFactory = videoDecoderFactory,
            drawerFactory = ::createSurfaceLock,
            renderSize = drawSize,
            videoRecordRange = range,
            callback = createWorkerCallbacks(fallback = fallback),
        )
        return decoder
    }

    /**
     * Callbacks can be called on decoder threads; onFrame dispatches directly on the queue's
     * looper thread and enqueues otherwise.
     */
    private fun createWorkerCallbacks(
        fallback: Boolean,
    ) = object : DecoderWorker.Callback {
        override fun canUseHardware(): Boolean {
            return !fallback
        }

        override fun onFrame(
            worker: DecoderWorker,
            data: DecoderEvent,
        ) {
            val msg = WorkerMessage.Immediate(worker = worker, event = data)

            if (Thread.currentThread() == messageQueue.looper.thread) {
                messageQueue.dispatch(
                    target = this@AVPlayerVideo,
                    msg = msg,
                )
            } else {
                messageQueue.enqueue(msg = msg)
            }
        }
    }

    private fun createSurfaceLock(): AVPlayerSurfaceLock {
        return AVPlayerSurfaceLock()
    }

    /**
     * Replaces the played ranges, reusing workers where possible, and seeks to [time] if given.
     */
    fun setVideoRanges(
        newRanges: List<VideoRecordRange>,
        time: TimeBundle?,
    ) {
        // Unchanged ranges, or a release in progress, leave everything as it is.
        if (!hasRangesChanged(newRanges)) return
        videoRanges = newRanges

        val shouldSeek = updateWorkerRanges(newRanges)

        // An explicit time with a valid window wins; otherwise a changed current worker restarts
        // at the first range, and if neither applies, the last presented position is kept.
        val (targetWindow, targetTime) = when {
            time != null &&
                time.window in 0 until videoRanges.size
            -> {
                // Seek target provided, send to it
                time.window to time.time.toLong()
            }

            shouldSeek -> {
                // Start of the first range
                0 to (videoRanges.firstOrNull()?.playFromMs ?: 0L)
            }

            else -> {
                // Keep the current position
                currentIndex to lastSeekUs
            }
        }

        seekToRange(
            index = targetWindow,
            timeUs = targetTime,
        )
        // seekToRange also returns early when there are no workers.
        if (workers.isNotEmpty()) {
            preloadWorkers()
        }
    }

    /**
     * Decides whether the queue delivers a message now.
     */
    fun acceptsMessage(
        msg: WorkerMessage,
    ): Boolean {
        val isPlaying = msg.worker == workers.getOrNull(currentDecoderIndex)

        val shouldAccept = when (msg) {
            is WorkerMessage.Immediate -> {
                // A stop from the current worker is held while the queue is blocked for it or
                // playback is paused; it is passed on when another range follows or looping is on,
                // and otherwise ends playback.
                val canEnd = if (isPlaying && msg.event is DecoderEvent.StopEvent) {
                    when {
                        messageQueue.isBlocked(worker = msg.worker) ||
                            !playing
                        -> false

                        looping || currentIndex != videoRanges.lastIndex -> true

                        else -> {
                            this.playing = false
                            sync.updatePlaybackState(state = PlayerState.FINISHED)
                            false
                        }
                    }
                } else {
                    true
                }
                canEnd
            }

            is WorkerMessage.Scheduled -> {
                // Scheduled frames from the current worker pass while playing, or once after a
                // seek so that a paused seek still shows a frame.
                isPlaying && (playing || awaitingFrame)
            }
        }
        return shouldAccept
    }

    fun seekToRange(
        index: Int,
        timeUs: Long,
    ) {
        // Invalid indexes or no workers make the seek a no-op.
        if (index !in videoRanges.indices || workers.isEmpty()) {
            return
        }

        val clipRange = videoRanges[index]

        // The time is clamped to the range's play limits.
        val coercedMs = timeUs.coerceIn(clipRange.playFromMs, clipRange.playToMs)

        // Seek has been requested
        seekPending = true

        // With one range, the seek is done in place on whichever worker is current, even if that
        // index is 1.
        val shouldResetIndex = videoRanges.size == 1 &&
            currentDecoderIndex in workers.indices

        // The range index is used directly as the worker index.
        if (currentDecoderIndex != index && !shouldResetIndex) {
            this.currentDecoderIndex = index

            // The new current worker seeks, drops its queued messages and resets the frame
            // anchors.
            val newDecoder = workers[currentDecoderIndex]
            this.seekTargetUs = TimeUtils.microsToNanos(coercedMs)
            newDecoder.seek(timeUs = seekTargetUs)
            dispatchWorkerStates(newDecoder)
            pendingSeekUs = -1
            awaitingFrame = true
            val activeDecoders = messagePool.activeIds()

            val pair = (workers - newDecoder).partition { decoder ->
                decoder.id in activeDecoders
            }
            val (active, inactive) = pair
            // Workers outside the pool simply rewind to the start of their ranges.
            inactive.forEach { decoder ->
                decoder.seek(timeUs = TimeUtils.microsToNanos(decoder.range.playFromMs))
            }
            // Decoders in the pool are stopped before the seek continues
            this.removedWorkers = active
            // Pool workers are paused and drained, and their StopEvents in
            // handleOtherWorkerMessage resume the seek.
            active.forEach { worker ->
                processWorkerMessages(worker)
            }
        } else {
            // General early seek
            val current = workers[currentDecoderIndex]
            this.seekTargetUs = TimeUtils.microsToNanos(coercedMs)
            current.seek(timeUs = seekTargetUs)
            dispatchWorkerStates(current)
            pendingSeekUs = -1
            awaitingFrame = true

            // Seek all other decoders to the start of their ranges
            (workers - current).forEach { other ->
                other.seek(timeUs = TimeUtils.microsToNanos(other.range.playFromMs))
                dispatchWorkerStates(other)
            }

            // The current worker is put back into the pool under its own id.
            messagePool.put(current.id, current)
        }
        sync.updatePlaybackState(PlayerState.LOADING)
    }

    /**
     * @return true if [newRanges] differ from the current ranges and the player is not being released
     */
    fun hasRangesChanged(
        newRanges: List<VideoRecordRange>,
    ): Boolean {
        return videoRanges != newRanges && onReleased == null
    }

    /**
     * Empties the ranges and worker list and releases every worker; when no pool worker needs to
     * be stopped first, onReleased runs right away, otherwise handleOtherWorkerMessage runs it
     * later.
     */
    fun release(
        onReleased: () -> Unit,
    ) {
        videoRanges = emptyList()
        this.onReleased = onReleased
        // Release all decoders and surfaces
        val toRelease = workers.toList()
        workers.clear()
        updateWorkers(toRelease)
        if (releasingWorkers.isEmpty()) {
            messagePool.clear()
            this.onReleased?.invoke()
            this.onReleased = null
        }
    }

    companion object
}
