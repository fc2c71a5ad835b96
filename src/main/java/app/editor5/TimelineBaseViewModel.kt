/*
 * Keeps the shared state of a timeline editor and drives a video player from it: the effect list,
 * the selected effect, play state, seek position and thumbnails, exposed through LiveData and
 * flows. Seeks go through a one-slot channel, and a collector drops any seek closer than a frame
 * to the last one. Player callbacks post position, viewport, duration and error updates back into
 * that state. attachPlayer must run before playback or effect changes reach a player, and
 * releasePlayer undoes it. Subclasses supply session validity, the timeline count, selection,
 * removability and the windowing of long effect lists.
 */
package app.editor5

import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelUuid
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope
import app.editor3.EditorHistory
import app.editor3.AspectRatioMode as ThumbAspectRatio
import app.editor3.AspectRatioProvider as ThumbAspectRatioProvider
import app.editor3.ThumbCollectorRegistry
import app.effect.MaskFactory
import app.effects.media.AspectRatioProvider
import app.effects.media.VibrationPlayer
import app.ui.Event
import app.draft2.DurationFormatter2 as DurationFormatter
import app.json.EditorSession
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.model.TimelineEffect
import app.music.MusicEffect
import app.player.PlayerError
import app.player.PlayerScaleType
import app.playback.PlayerState
import app.player.VideoPlayer
import app.player.VideoPlayerProvider
import app.session.Session
import app.ui2.TimeUtils
import app.video.VideoRecordRange
import app.editor4.TrackVolumeViewModel
import app.gl.Viewport
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.ve.thumbs.a_2
import com.fenriro.sdk.ve.thumbs.b_2
import com.fenriro.sdk.ve.thumbs.e_2
import com.fenriro.sdk.ve.thumbs.g_2
import com.fenriro.sdk.ve.thumbs.h_2
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import effect.timeline.EffectStacks
import java.io.File
import java.util.SortedSet
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 *  Base view model for timeline editors.
 * */
abstract class TimelineBaseViewModel<T : TimelineEffect>(
    private val context: Context,
    private val videoPlayerProvider: VideoPlayerProvider,
    private val maskRenderFactory: MaskFactory,
    protected val effectsRepository: EditorHistory,
    protected val sessionHelper: EditorSession,
    private val mediaSizeResolver: MediaSizeResolver,
    private val vibrationManager: VibrationPlayer,
    val timelineDurationFormatter: DurationFormatter,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val playerScaleType: PlayerScaleType,
    private val aspectRatioProvider: AspectRatioProvider,
    private val thumbAspectProvider: ThumbAspectRatioProvider,
    private val thumbCollectorsCache: ThumbCollectorRegistry,
) : TrackVolumeViewModel(), g_2 {

    // null when the session is valid
    abstract val session: Session?

    abstract val timelineCount: Int

    /**
     * Key under which the thumb collector is fetched from the collector registry in
     * startThumbsGeneration.
     */
    protected abstract fun getTitleKey(): String


    /*********************** AUX CLASSES ***************************/
    private class FileNameFilter(private val uuid: String) : (File) -> Boolean {
        override fun invoke(src: File): Boolean = src.nameWithoutExtension == uuid
    }

    /**
     * Counts of effect lines above and below what fits; total is their sum, and any total above
     * zero makes setEffectListInternal cut the list with createEffectWindow.
     */
    class ExcessLines(val top: Int, private val bottom: Int) {
        val total: Int = top + bottom

        override fun toString(): String {
            return "ExcessLines(top=$top, bottom=$bottom)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ExcessLines) return false

            if (top != other.top) return false
            if (bottom != other.bottom) return false

            return true
        }

        override fun hashCode(): Int {
            var result = top
            result = 31 * result + bottom
            return result
        }
    }

    /*********************** FIELDS ***************************/
    protected var videoPlayer: VideoPlayer? = null
        private set
    /**
     * Set by startThumbsGeneration; stays null until requestThumbs runs, so clearThumbs does
     * nothing before then.
     */
    private var thumbsController: a_2? = null
    var thumbDurationMs: Long = 0L
        private set
    /**
     * Written from the player listener's duration callback and read by the position checks, so
     * writes must be visible across threads.
     */
    @Volatile
    private var positionFloorMs: Long = 0L
    /**
     * -1 means no seek yet; the next seek then always reaches the player whatever its distance.
     */
    private var lastSeekMs: Int = -1

    protected var videoRanges: List<VideoRecordRange> = ArrayList()

    /*** Live Datas ***/
    private val positionData = MutableLiveData<Int>()
    private val thumbMetaData : MutableLiveData<b_2.b_3?> = MutableLiveData<b_2.b_3?>()
    private val viewportData = MutableLiveData<Viewport>()

    /**
     * replay = 1 hands a late collector the newest thumbnail map, and DROP_OLDEST means tryEmit
     * never fails, it just replaces an unread map.
     */
    private val thumbsFlow = MutableSharedFlow<Map<ParcelUuid, List<Bitmap>>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val thumbsSharedFlow: SharedFlow<Map<ParcelUuid, List<Bitmap>>> = thumbsFlow.asSharedFlow()

    private val playingData: MutableLiveData<Boolean> = MutableLiveData(false)
    protected val effectsData : MutableLiveData<List<T>> =
        MutableLiveData(emptyList())  // all effects on the timeline
    private val selectedEffectData: MutableLiveData<T?> =
        MutableLiveData(null)  // currently selected effect

    private val errorState = MutableLiveData<Event<Session>>()

    /**
     * Starts true; refreshNullSessionFlag pushes whether the session is null, and as a StateFlow
     * it already skips repeated equal values.
     */
    private val nullSessionFlow = MutableStateFlow<Boolean>(true)
    /**
     * Capacity 1: a send waits while one position is still unread, so seeks are handled one at a
     * time and in order.
     */
    private val seekChannel = Channel<Int>(1)

    private val playbackErrorData = MutableLiveData<Event<PlayerError>>()

    /*********************** LISTENERS ***************************/
    private val positionObserver: Observer<Int?> = Observer { this.onPositionChanged(it) }

    /**
     * Player callbacks use postValue, so they can arrive on any thread; a FINISHED state turns
     * play state off.
     */
    private val playerListener: VideoPlayer.PlayerListener = object : VideoPlayer.PlayerListener {
        override fun onPlayerStateChanged(newState: PlayerState) {
            if (newState == PlayerState.FINISHED) {
                setPlayState(false)
            }
            this@TimelineBaseViewModel.refreshNullSessionFlag()
        }

        override fun onDurationsChanged(durations: List<LongRange>) {
            // Sum of the lengths of the duration ranges; for 0..5000 and 0..3000 the floor becomes
            // 8000 ms.
            val total = durations.fold(0L) { acc, durRange -> acc + (durRange.last - durRange.first) }

            positionFloorMs = total
        }


        override fun onPlaybackPosition(position: Int) {
            positionData.postValue(position)
        }



        override fun onViewportChanged(viewport: Viewport) {
            viewportData.postValue(viewport)
        }

        override fun onError(error: PlayerError) {
            Log.e("TimelineBaseViewModel", "Playback error: $error")
            playbackErrorData.postValue(Event(error))
        }
    }

    // Applies changed effects to the player
    private val effectsApplier: (EffectStacks) -> Unit = { videoPlayer?.applyEffects(page = it) }

    private val thumbsListener: h_2 = h_2(this)



    /*********************** INIT BLOCK ***************************/
    init {
        // flowOn only moves the upstream receive to Default; the collector runs in
        // viewModelScope's context.
        viewModelScope.launch {
            seekChannel
                .receiveAsFlow()
                .flowOn(Dispatchers.Default)
                .collect(PositionCollector())
        }

        positionData.observeForever(positionObserver)
    }






    /*********************** INNER CLASSES ***************************/
    private inner class PositionCollector() : FlowCollector<Int> {
        override suspend fun emit(value: Int) {
            handlePosition(value)
        }

        /**
         * Seeks only when the jump is at least MS_PER_FRAME: after a seek to 1000, a request for
         * 1020 is dropped and 1040 goes through, also updating lastSeekMs and the position
         * LiveData.
         */
        private fun handlePosition(position: Int) {
            this@TimelineBaseViewModel.refreshSessionState()

            // don't seek if the delta is less than one frame
            if (lastSeekMs == -1 || abs(position - lastSeekMs) >= MS_PER_FRAME) {
                videoPlayer?.seekTo(position)
                lastSeekMs = position
                positionData.postValue(position)
            }
        }
    }


    /*********************** PUBLIC API ***************************/
    fun removeEffect(effect: T) {
        // Captured before deleting files so the filter runs on the list as it was when the call
        // began.
        val currentEffects = effects
        if (isEffectRemovable(effect)) {
            deleteEffectFiles(effect)
        }

        // The effect leaves the list even if it is not removable; only its files are kept then.
        setEffectListInternal(effects = currentEffects.filter { it.uuid != effect.uuid })
    }

    /**
     * Stops playback and resets the last seek position.
     * */
    open fun resetPlayback() {
        setPlayState(false)

        lastSeekMs = -1
    }

    /**
     * Deletes the files that belong to the effect.
     *
     * @param effect - effect whose files are deleted
     */
    protected open fun deleteEffectFiles(effect: TimelineEffect) {
        val uuidString = effect.uuid.toString()
        sessionHelper.filterFiles(FileNameFilter(uuidString))
    }

    /**
     * Removes the given effects from the timeline.
     * */
    fun removeEffects(effects: List<T>) {
        val allEffects = this.effects.toMutableList()
        // A uuid set makes the membership test in filterNot constant-time per effect.
        val excludedIds = effects.map { it.uuid }.toSet()

        effects.forEach {
            if (isEffectRemovable(it)) {
                deleteEffectFiles(it)
            }
        }

        setEffectListInternal(effects = allEffects.filterNot { it.uuid in excludedIds })
    }

    protected fun logError(throwable: Throwable, text: String) {
        Log.e("TimelineBaseViewModel", text, throwable)
    }

    open fun removeSelectedEffect() {
        val effect = selectedEffect ?: return
        removeEffect(effect)
        clearSelectedEffect()
    }


    protected fun findEffectByUuid(uuid: ParcelUuid): T? {
        return effects.firstOrNull { it.uuid == uuid }
    }

    /**
     * Replaces the effect with the same uuid; returns whether one was found.
     * */
    open fun replaceEffect(effect: T): Boolean {
        // Rebuilds the list in the same order, swapping in the given effect wherever its uuid
        // matches; the list is set again even when nothing matched.
        val currentEffects = effects
        val updatedEffects = ArrayList<T>(currentEffects.size)
        var replaced = false
        currentEffects.forEach {
            val newEffect = if (it.uuid == effect.uuid) {
                replaced = true
                effect
            } else {
                it
            }

            updatedEffects.add(newEffect)
        }
        setEffectListInternal(updatedEffects)

        // Reapplies selection so the selected value holds the new instance, not the replaced one.
        val selected = selectedEffect
        if (selected?.uuid == effect.uuid) {
            applySelection(effect)
        }

        refreshPositionData()
        return replaced
    }

    /**
     * Each read of this property builds a new LiveData from the flow, so observers should keep the
     * instance they get.
     */
    val nullSessionData: LiveData<Boolean>
        get() = nullSessionFlow.asLiveData().distinctUntilChanged()

    // Timeline indices that have no effect near the given position
    protected fun findOverlappingIndices(
        currentEffects: List<T>,
        startPositionMs: Long,
        minDurationMs: Long
    ): SortedSet<Int> {
        // An effect occupies its layer when startPositionMs lies in [start - minDurationMs, start
        // + duration]; an effect at 2000 lasting 1000 with minDurationMs 500 blocks 1500 through
        // 3000.
        return currentEffects
            .filter { effect ->
                startPositionMs <= effect.startOnTimelineMs + effect.effectDurationMs &&
                        effect.startOnTimelineMs - minDurationMs <= startPositionMs
            }
            .map { it.timelineIndex }
            .toSet()
            .let { occupiedIndices -> (0 until timelineCount).toSet() subtract occupiedIndices }
            .toSortedSet()
    }

    /**
     * The base version reports no excess, so setEffectListInternal passes the list through
     * unchanged unless a subclass overrides this.
     */
    protected open fun computeExcessLines(
        effects: List<T>,
        withNewTimeline: Boolean
    ): ExcessLines = ExcessLines(top = 0, bottom = 0)

    protected fun getErrorStateLive(): MutableLiveData<Event<Session>> = errorState

    fun getErrorLive(): LiveData<Event<Session>> = errorState

    fun getPlaybackErrorLive(): LiveData<Event<PlayerError>> = playbackErrorData


    fun getPositionLive(): MutableLiveData<Int> = positionData

    /**
     * Returns the player size for the current resolution and aspect ratio.
     */
    fun resolveThumbSize(): Size {
        val resolution = mediaResolutionProvider.streamResolution
        return mediaSizeResolver.resolveSize(resolution, resolveAspectRatio())
    }


    fun getViewportLive(): LiveData<Viewport> = viewportData

    fun getSelectedEffectLive(): LiveData<T?> = selectedEffectData

    protected val selectedEffect: T?
        get() = getSelectedEffectLive().value


    fun getThumbMetaLive(): LiveData<b_2.b_3?> = thumbMetaData.distinctUntilChanged()

    fun getEffectsLive(): LiveData<List<T>> = effectsData


    val effects: List<T>
        get() = getEffectsLive().value ?: emptyList<T>()

    fun getPlayingLive(): LiveData<Boolean> = playingData

    fun togglePlayState() {
        // Does nothing if the play state has never been set; it starts as false.
        val isPlaying = getPlayingLive().value ?: return

        setPlayState(!isPlaying)
    }

    /**
     * Posts the session error if there is one.
     *
     * @return - true if the session has no error
     */
    fun validateSession(): Boolean {
        // A non-null session is the error itself and is posted as a one-off Event; setting value
        // needs the main thread.
        val error = session
        if (error != null) {
            errorState.value = Event(error)
        }
        return error == null
    }

    /*------------------------------------------------------------------
    * FUNCTIONS
    * ------------------------------------------------------------------ */

    /**
     * Finds available duration (without overlays) in specified layer
     *
     * */
    internal fun calcAvailableDuration(
        timelineIndex: Int,
        startPositionMs: Long,
        totalDurationMs: Long
    ): Long {
        // Distance to the next effect on the layer starting at or after the position, ignoring the
        // selected one, capped by totalDurationMs: start 1000, next effect at 3000 and total 5000
        // give 2000.
        return effects
            .filter { effect ->
                effect.uuid != selectedEffectData.value?.uuid &&
                        effect.timelineIndex == timelineIndex && effect.startOnTimelineMs >= startPositionMs
            }
            .minByOrNull { it.startOnTimelineMs }
            ?.let { nearestEffect ->
                (nearestEffect.startOnTimelineMs - startPositionMs).coerceAtMost(totalDurationMs)
            }
            ?: totalDurationMs
    }

    /**
     * Changes player playing state. Starting playback clears the selected effect.
     *
     * @param playing - new playing state
     * @param now     - changes playing state now if true
     */
    fun setPlayState(playing: Boolean, now: Boolean = false) {
        Log.d("TimelineBaseViewModel",
            "setPlayState current = ${getPlayingLive().value}, playing = ${playing}")

        // With postValue the stored value changes only later on the main thread, so a second call
        // made before then compares against the old state.
        val currentState = playingData.value

        if (currentState == playing) {
            return
        }

        if (now) {
            playingData.value = playing
        } else {
            playingData.postValue(playing)
        }

        // Playing clears the selection, and a position within 100 ms of the floor restarts from 0,
        // so playback that reached the end begins again.
        if (playing) {
            clearSelectedEffect()
            if (isPositionNearFloor()) {
                videoPlayer?.seekTo(0)
            }
            videoPlayer?.play(false)
        } else {
            videoPlayer?.pause()
        }
    }

    /**
     * Among free layers, picks the one whose next effect after the position starts latest; a layer
     * with nothing ahead counts as Long.MAX_VALUE, and ties keep the lowest index, since the free
     * layers come sorted.
     */
    internal open fun findLatestOverlappingIndex(currentEffects: List<T>, startPositionMs: Long, minDurationMs: Long): Int? =
       findOverlappingIndices(currentEffects, startPositionMs, minDurationMs)
           .map { vacantIndex ->
               val startEffect = currentEffects.filter { effect ->
                   effect.timelineIndex == vacantIndex && effect.startOnTimelineMs > startPositionMs
               }.minByOrNull { it.startOnTimelineMs }

               vacantIndex to (startEffect?.startOnTimelineMs ?: Long.MAX_VALUE)
           }
           .maxByOrNull { it.second }
           ?.first


    /**
     * Pauses first so playback does not run while an effect is selected.
     */
    internal fun setSelectedEffectValue(effect: T) {
        setPlayState(false)
        selectedEffectData.value = effect
    }


    /********************* CALL BACKS *********************************/
    fun onEffectSelected(effect: T?) {
        setPlayState(false)

        if (effect != null) {
            val selectedEffect = selectedEffect

            // Tapping the already selected effect again clears the selection instead of reapplying
            // it.
            if (selectedEffect != effect) {
                applySelection(effect)
            } else {
                clearSelectedEffect()
            }
        } else {
            clearSelectedEffect()
        }
    }

    fun setVideoPosition(positionMs: Int, play: Boolean, now: Boolean) {
         setPlayState(!play, now)

         // The send runs in a coroutine because it can wait while the one-slot channel is full.
         viewModelScope.launch(Dispatchers.Default) { seekChannel.send(positionMs) }
    }

    fun clearSelectedEffectAndNotify() = Unit

    open fun clearSelectedEffect() {
        selectedEffectData.postValue(null)
    }

    open fun setMusicEffects(musicEffects: List<MusicEffect> ) {
        videoPlayer?.setMusicEffects( musicEffects)
    }


    /**
     * Creates the player, applies the video ranges and effects and attaches it to the surface.
     */
    open fun attachPlayer(surfaceHolder: SurfaceHolder, videoRanges: List<VideoRecordRange>) {

        // The player size comes from the stream resolution and the session or default aspect
        // ratio.
        val materialPreviewHelper = videoPlayerProvider.createPlayer(size = resolveThumbSize())

        val volume = effectsRepository.additionalVolume
        // Every range carries the repository's additional volume before the player sees it.
        this.videoRanges = videoRanges.map { it.copy(additionalAudioSourceVolume = volume) }.toList()

        videoPlayer = materialPreviewHelper
        // Listener and surface are set before ranges and effects, and all of it only when the
        // player reports ready.
        if (videoPlayer?.isReady() == true) {
            videoPlayer!!.setLooping(isPlaybackSupported())
            videoPlayer!!.setScaleType(playerScaleType)
            videoPlayer!!.setPlayerListener(playerListener)
            videoPlayer!!.attachSurface(surfaceHolder)
            videoPlayer!!.setVolume(effectsRepository.videoVolume)
            videoPlayer!!.setRanges(this.videoRanges, time = 0) // start playback at 0
            videoPlayer!!.applyEffects(page = effectsRepository.stacks)

            // Later changes to the effect stacks reach the player through effectsApplier until
            // releasePlayer removes it.
            effectsRepository.addStateListener(effectsApplier)
            setMusicEffects(effectsRepository.effectItems.toList())
        } else {
            // Set synchronously, so an unready player must be reported from the main thread.
            playbackErrorData.value = Event(PlayerError.NotReady)
        }
    }

    protected open fun isPlaybackSupported(): Boolean = false


    /**
     * Starts thumb generation
     */
    fun requestThumbs(
        thumbParams: TimelineVideoContainerView.ThumbParams,
        videos: List<VideoRecordRange>
    ) {

        // The thumbnail count is thumbsPerScreen times screens, for example 8 per screen over 3
        // screens gives 24.
        val thumbsOptions = e_2.b_2(
            thumbParams.width,
            thumbParams.height,
            thumbParams.thumbsPerScreen * thumbParams.screens,
            10000L
        )
        val items = videos.map {
            e_2.a_2(
                it.mediaId,
                it.sourceUri,
                LongRange(it.playFromMs, it.playToMs),
                it.rotation
            )
        }

        val request = e_2(thumbsOptions, items)

        // Runs first so thumbsController is set before the request goes to it.
        startThumbsGeneration()
        thumbsController?.O(request)
        thumbsController?.K()
    }

    /**
     * Goes straight to the player, bypassing the seek channel, the one-frame threshold and
     * lastSeekMs.
     */
    protected fun seekPlayer(positionMs: Int) {
        videoPlayer?.seekTo(positionMs)
    }





    abstract fun applySelection(effect: T)

    abstract fun isEffectRemovable(effect: T): Boolean

    protected abstract fun createEffectWindow(topOffset: Int, effects: List<T>): List<T>

    protected fun setEffectListInternal(effects: List<T>, newEffect: Boolean = false) {
        // newEffect is passed on so a subclass can count a line for a timeline being added.
        val lines = computeExcessLines(effects, newEffect)

        effectsData.value =
            if (lines.total > 0) {
                createEffectWindow(lines.top, effects)
            } else {
                effects
            }

        // Refreshing position data re-dispatches the current position, so observers recheck
        // against the new list.
        refreshSessionState()
        refreshPositionData()
    }


    fun setSurface(surfaceHolder: SurfaceHolder) {
        videoPlayer?.setSurface(surfaceHolder)
    }


    open fun refreshSessionState() {
        refreshNullSessionFlag()
    }

    protected fun refreshPositionData() {
        // Setting the same value still notifies observers, which runs onPositionChanged again.
        positionData.value = positionData.value
    }

    protected fun vibrate(durationMs: Long) {
        vibrationManager.vibrate(durationMs)
    }


    /**
     * Emits the newest thumbnail map to thumbsSharedFlow; with the buffer settings above this emit
     * does not fail.
     */
    override fun b(data: Map<ParcelUuid, List<Bitmap>>) {
        thumbsFlow.tryEmit(data)
    }

    /**
     * Stores the duration as milliseconds through TimeUtils before publishing the meta and
     * refreshing session state.
     */
    override fun c(meta: b_2.b_3) {
        thumbDurationMs = TimeUtils.microsToMillis(meta.b())
        thumbMetaData.value = meta
        refreshSessionState()
    }

    /**
     * Turns the fixed aspect ratio from the thumb provider into a float.
     */
    fun getAspectRatio(): Float = when (val provided = thumbAspectProvider.provide()) {
        is ThumbAspectRatio.Fixed -> provided.aspectRatio.aspect.toFloat()
    }

    open fun releasePlayer() {
        // The listener is removed before the player is released, so no stack change is applied to
        // a released player.
        effectsRepository.removeStateListener(effectsApplier)

        videoPlayer?.let(videoPlayerProvider::releasePlayer)

        videoPlayer = null
        clearSelectedEffect()
        clearThumbs()

        effectsData.value = emptyList()
    }

    override fun onCleared() {
        super.onCleared()
        // Observers added with observeForever are not lifecycle-bound and must be removed here by
        // hand.
        clearThumbs()
        positionData.removeObserver(positionObserver)
    }





    /*********************** Privates ***************************/
    private fun onPositionChanged(position: Int?) {
        // A null position counts as 0.
        val positionMs = position?.toLong() ?: 0L
        // At or past the floor, the position is pulled to the thumb duration; with both at 8000 a
        // report of 8040 becomes 8000, and the re-dispatched 8000 is left alone because it already
        // equals that duration.
        if (positionMs >= positionFloorMs) {
            val durationMs = thumbDurationMs
            if (positionMs != durationMs) {
                positionData.value = durationMs.toInt()
            }
        }

        refreshNullSessionFlag()
    }

    private fun refreshNullSessionFlag() {
        nullSessionFlow.tryEmit(session == null)
    }

    // true when the position is within 100 ms of the position floor
    private fun isPositionNearFloor(): Boolean {
        val position = positionData.value ?: 0
        // Compares in both directions, so 7950 and 8050 both count as near a floor of 8000.
        return abs(positionFloorMs - position) <= 100L
    }

    private fun resolveAspectRatio(): AspectRatio {
        val aspectRatio = sessionHelper.getAspectSettings()?.aspectRatio

        // Aspect settings stored in the session win, and the provider is the fallback when there
        // are none.
        return aspectRatio ?: aspectRatioProvider.provide()
    }

    private fun startThumbsGeneration() {
        // The lambda passed with the listener resets the thumb meta to null.
        thumbsController = thumbCollectorsCache.getThumbCollector(getTitleKey(), thumbsListener) {
            thumbMetaData.value = null
        }
    }

    private fun clearThumbs() {
        thumbsController?.Q()
    }

    companion object {
        /**
         * A frame at about 30 frames per second; smaller seek jumps are ignored.
         */
        private const val MS_PER_FRAME = 33
    }
}
