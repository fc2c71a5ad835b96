/*
 * Keeps the state of the clip trimmer: the ordered clips, one transition per junction, the
 * selected clip, the mode, the two volumes and a video player. Every edit builds new lists and
 * hands them to publish, which fills videoDataSource; onVideoDataChanged then mirrors the
 * published data into videoRangesOf and transitionRangesOf and refreshes the timeline, the add and
 * split availability, and the player. Views read state through LiveData and Flow properties, and
 * one-off outcomes arrive wrapped in Event. loadVideoRanges must run before editing, since it sets
 * the initial clips, volumes and aspect list; updateSurface creates the player, and confirming in
 * preview mode starts the export job, which stopTrimming cancels.
 */
package app.picker.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid
import android.util.Range
import android.util.Size
import android.view.SurfaceHolder
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import app.alert.DialogHost
import app.aspects.AspectsProvider
import app.draft2.CheckableData
import app.draft2.DurationFormatter2
import app.draft2.TrackData
import app.editor3.EditTool
import app.editor3.EditorEffects
import app.editor3.EditorHistory
import app.editor3.RecordSettingsBuilder
import app.editor3.ThumbCollectorRegistry
import app.effects.media.GalleryMode
import app.effects.media.MediaPickerContract
import app.effects.media.VibrationPlayer
import app.json.EditorSession
import app.json.EffectArgumentException
import app.json.SessionJsonSerializer
import com.fenriro.sdk.veui.domain.SerializableAutoCutEffectsParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import app.gl.Viewport
import app.media.toFraction
import app.media.toPercent
import app.playback.PlayerState
import app.player.PlayerError
import app.player.VideoPlayer
import app.player.VideoPlayerProvider
import app.transitions.TransitionData
import app.ui.ContentPicker
import app.ui.Event
import app.video.VideoRecordRange
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.effects.h_2
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.thumbs.ThumbsData
import com.fenriro.sdk.ve.thumbs.a_2
import com.fenriro.sdk.ve.thumbs.b_2
import com.fenriro.sdk.ve.thumbs.e_2
import com.fenriro.sdk.ve.thumbs.g_2
import com.fenriro.sdk.ve.thumbs.h_2 as ThumbsHandler
import com.fenriro.sdk.veui.ui.widget.TrimmerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import resources.R.attr as ThemeAttrs
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Also implements the thumbs callback itself: its b and c overrides, passed in wrapped form to the
 * timeline request, publish per-clip thumbs and thumb metadata.
 */
class VideoTrimmerViewModel internal constructor(
    private val dialogHost: DialogHost,
    val timelineDurationFormatter: DurationFormatter2,
    private val session: EditorSession,
    private val mediaPicker: ContentPicker<List<Uri>, Fragment>,
    private val aspectsProvider: AspectsProvider,
    private val vibration: VibrationPlayer,
    private val videoPlayerProvider: VideoPlayerProvider,
    val isSingleVideoMode: Boolean,
    private val thumbCollector: ThumbCollectorRegistry,
    private val actionSource: ActionSource,
    private val effectBoard: EditorEffects,
    private val history: EditorHistory,
    private val recordSettings: RecordSettingsBuilder,
    private val config: app.json.EditorConfig,
) : ViewModel(), g_2 {

    /**
     * As publish builds it, transitions has at most ranges.size - 1 entries, one per junction
     * between neighbouring ranges.
     */
    data class VideoData(
        val ranges: List<VideoRecordRange>,
        val transitions: List<TransitionData>,
    )

    sealed class TrimmerMode {
        data class PreviewMode(val isAspectVisible: Boolean) : TrimmerMode()
        object TrimMode : TrimmerMode()
        object IdleMode : TrimmerMode()
        object ThumbsMode : TrimmerMode()
        object TransitionMode : TrimmerMode()
    }

    enum class ActionError { DELETE, SPLIT }

    sealed class ExportResult {
        object Started : ExportResult()
        data class Success(
            val videoRecordRanges: List<VideoRecordRange>,
            val trackData: TrackData?,
        ) : ExportResult()
        data class Failure(val reason: Exception) : ExportResult()
    }

    data class EditorConfig(
        val totalDuration: Long,
        val maxDurationSec: Long,
        val thumbsEnabled: Boolean,
        val supportsGallery: Boolean,
    )

    data class DurationLimits(val minDurationMs: Long, val maxDurationMs: Long)

    /**
     * changedVideoDurationMs is the selected clip's length, or the total when none is selected;
     * updateEditedRange overwrites it live during trimming.
     */
    data class TimelineState(val durationList: List<Long>, val changedVideoDurationMs: Long)

    data class PlaybackState(val iconResId: Int?)

    val confirmationDialogProvider: DialogHost get() = dialogHost
    internal val editorSessionHelper: EditorSession get() = session

    val durationLimits = DurationLimits(config.minDurationMs, config.maxDurationMs)

    /**
     * Rebuilt on each read; maxDurationSec drops the remainder, so 60_500 ms gives 60.
     */
    val editorConfig: EditorConfig
        get() = EditorConfig(
            totalDuration = videoRangesOf.sumOf { it.playLengthMs },
            maxDurationSec = durationLimits.maxDurationMs / 1000,
            thumbsEnabled = true,
            supportsGallery = !isSingleVideoMode,
        )

    /**
     * Mirrors the last published VideoData and is written only in onVideoDataChanged, so an edit
     * takes effect only after publish.
     */
    internal var videoRangesOf: List<VideoRecordRange> = emptyList()
        private set
    internal var transitionRangesOf: List<TransitionData> = emptyList()
        private set
    /**
     * The ranges as first loaded, compared by hasChanges and restored by resetEditorState.
     */
    private var initialRanges: List<VideoRecordRange> = emptyList()
    private var trackData: TrackData? = null
    internal var videoPlayer: VideoPlayer? = null
        private set

    /**
     * -1 means no selection; activeRecord is null then, and for any other index outside the clips.
     */
    internal var selectedIndex: Int = -1
        private set
    val activeRecord: VideoRecordRange? get() = videoRangesOf.getOrNull(selectedIndex)

    private var snapToleranceMs = 0L
    private var trimmerThumbParams: TrimmerView.ThumbParams? = null
    private var timelineThumbParams: TimelineVideoContainerView.ThumbParams? = null
    /**
     * Current volumes as fractions; the saved pair is what restoreVolumes falls back to, and only
     * loadVideoRanges and saveVolumeChanges update it.
     */
    private var originalVolume = 1f
    private var additionalVolume = 1f
    private var savedOriginalVolume = 1f
    private var savedAdditionalVolume = 1f
    private var volumeJob: Job? = null
    private var exportJob: Job? = null
    private var timelineCollector: a_2? = null
    private var trimmerCollector: a_2? = null
    /**
     * Index into transitionRangesOf of the transition opened by dropTransition; -1 when none
     * matched.
     */
    private var droppedTransition = -1

    private val videoDataSource = MutableLiveData<VideoData>()
    private val videoData = MediatorLiveData<VideoData>().apply {
        addSource(videoDataSource, StateUpdateHandler(this, this@VideoTrimmerViewModel)::invoke)
    }
    val videoDataLive: Flow<VideoData> = videoData.asFlow()

    // Keeps the mediator active, so onVideoDataChanged runs on every change even while no view
    // observes it.
    private val videoDataKeeper = Observer<VideoData> {}

    private val selectedRange = MutableLiveData<VideoRecordRange?>()
    val selectedRangeLive: LiveData<VideoRecordRange?> get() = selectedRange

    private val splittable = MutableLiveData<Boolean>()
    /**
     * Rebuilt whenever the selection or the split availability changes; selectRange also assigns
     * it directly.
     */
    private val actionItems = MediatorLiveData<List<CheckableData<EditTool>>>().apply {
        addSource(selectedRange, NullTrackListHandler(this, this@VideoTrimmerViewModel)::invoke)
        addSource(splittable, SplitAvailabilityHandler(this, this@VideoTrimmerViewModel)::invoke)
    }
    val actionItemsLive: LiveData<List<CheckableData<EditTool>>> get() = actionItems

    private val rangeItems = MediatorLiveData<List<CheckableData<VideoRecordRange>>>().apply {
        addSource(videoData, ItemSelectionMapper(this, this@VideoTrimmerViewModel)::invoke)
    }
    val rangeItemsLive: Flow<List<CheckableData<VideoRecordRange>>> = rangeItems.asFlow()

    private val operationResults = MutableLiveData<Event<ExportResult?>?>()
    val operationResultsLive: LiveData<Event<ExportResult?>?> get() = operationResults

    private val playerPosition = MutableStateFlow(0L)
    val playerPositionLive: Flow<Long> get() = playerPosition
    private val canAddVideo = MutableStateFlow(true)
    val canAddVideoLive: StateFlow<Boolean> get() = canAddVideo
    private val playerErrors = MutableStateFlow<Event<PlayerError>?>(null)
    val playerErrorsLive: Flow<Event<PlayerError>?> get() = playerErrors
    private val actionErrors = MutableStateFlow<Event<ActionError>?>(null)
    val actionErrorsLive: Flow<Event<ActionError>?> get() = actionErrors
    private val trimResults = MutableStateFlow<Event<TrimmerView.Params>?>(null)
    val trimResultsLive: Flow<Event<TrimmerView.Params>?> get() = trimResults
    /**
     * replay = 1 hands a late subscriber the last thumbs list.
     */
    private val timelineThumbs = MutableSharedFlow<List<Bitmap>>(replay = 1)
    val timelineThumbsFlow: Flow<List<Bitmap>> get() = timelineThumbs
    private val thumbsResults = MutableStateFlow<Event<ThumbsData.ThumbsMeta>?>(null)
    val thumbsResultsLive: Flow<Event<ThumbsData.ThumbsMeta>?> get() = thumbsResults
    private val thumbsByRange = MutableSharedFlow<Map<ParcelUuid, List<Bitmap>>>(replay = 1)
    val thumbsByRangeFlow: Flow<Map<ParcelUuid, List<Bitmap>>> get() = thumbsByRange
    /**
     * StateFlow skips a value equal to the current one, so setting an equal PreviewMode again
     * emits nothing.
     */
    private val mode = MutableStateFlow<TrimmerMode>(previewMode)
    val modeLive: Flow<TrimmerMode> get() = mode
    /**
     * Recomputed only when mode emits, reading the selected clip's rotation at that moment; a
     * ROTATE edit alone does not trigger it.
     */
    val rotationLive: Flow<Rotation> = mode.map { activeRecord?.rotation ?: Rotation.ROTATION_0 }
    private val timeline = MutableStateFlow(TimelineState(emptyList(), 0L))
    val timelineState: Flow<TimelineState> get() = timeline
    private val playing = MutableStateFlow(false)
    val playbackState: Flow<PlaybackState> =
        playing.map { PlaybackState(if (it) ThemeAttrs.iconPlaying else ThemeAttrs.iconPaused) }
    private val aspects = MutableStateFlow<List<CheckableData<AspectSettings>>>(emptyList())
    val aspectsLive: Flow<List<CheckableData<AspectSettings>>> get() = aspects
    private val transitions =
        MutableStateFlow<List<CheckableData<TransitionEffectProvider<h_2>>>>(emptyList())
    val transitionsLive: Flow<List<CheckableData<TransitionEffectProvider<h_2>>>> get() = transitions

    /**
     * Keeps playing and playerPosition in step with the player: finishing or failing turns playing
     * off, and each position report updates playerPosition, which split and isSplittable read.
     */
    private val playerListener = object : VideoPlayer.PlayerListener {
        override fun onPlayerStateChanged(newState: PlayerState) {
            if (newState == PlayerState.FINISHED) playing.value = false
        }

        override fun onDurationsChanged(durations: List<LongRange>) {}

        override fun onPlaybackPosition(position: Int) {
            playerPosition.value = position.toLong()
        }

        override fun onViewportChanged(viewport: Viewport) {}

        override fun onError(error: PlayerError) {
            playerErrors.value = Event(error)
            playing.value = false
        }
    }

    init {
        // The forever observer added here is removed in onCleared, which also releases the player.
        videoData.observeForever(videoDataKeeper)
    }

    override fun onCleared() {
        videoData.removeObserver(videoDataKeeper)
        listOfNotNull(timelineCollector, trimmerCollector).forEach { it.I(); it.j() }
        release()
    }

    val isPreviewMode: Boolean get() = mode.value is TrimmerMode.PreviewMode
    /**
     * Computed on each read, so the aspect flag follows the provider's current aspect list.
     */
    private val previewMode get() = TrimmerMode.PreviewMode(aspectsProvider.provide().aspects.isNotEmpty())
    val isTrimMode: Boolean get() = mode.value is TrimmerMode.TrimMode

    var currentAspectRatio: Float = 0f
        private set

    /**
     * The builder's settings for the current clips with volumes in percent; a side that is not
     * available reports 0 whatever its stored volume.
     */
    val volumeSnapshot: AdvancedAudioVolumeBottomSheet.PipVolumeParams
        get() = recordSettings.buildSettings(videoRangesOf).let {
            it.copy(
                originalVolume = if (it.originalAvailable) originalVolume.toPercent() else 0,
                additionalVolume = if (it.additionalAvailable) additionalVolume.toPercent() else 0,
            )
        }

    fun loadVideoRanges(
        videoList: List<VideoRecordRange>,
        sessionWasRestored: Boolean,
        aspectSettingsArg: AspectSettings?,
    ) {
        // A repeated load is ignored unless the session was restored, so edits already made
        // survive a second call.
        if (videoRangesOf.isNotEmpty() && !sessionWasRestored) return
        // Copies each range so hasChanges and resetEditorState work from the values seen at load.
        initialRanges = videoList.map { it.copy() }
        history.loadFromSession()
        originalVolume = history.videoVolume
        additionalVolume = history.additionalVolume
        savedOriginalVolume = originalVolume
        savedAdditionalVolume = additionalVolume
        // An explicit aspect is stored first, so it wins over the session's earlier value and the
        // provider default.
        aspectSettingsArg?.let { session.setAspectSettings(it) }
        val aspect = session.getAspectSettings() ?: aspectsProvider.provide().defaultSettings
        currentAspectRatio = aspect.aspectRatio.aspect.toFloat()
        aspects.value = aspectsProvider.provide().aspects.map {
            CheckableData(it, it == aspect)
        }
        transitions.value = effectBoard.transitions.map { CheckableData(it, false) }
        // An empty transition list gives every junction the first offered transition.
        publish(videoList, emptyList())
    }

    /** One transition per junction: the one given at its index, else the first offered; valid where both clips last [TRANSITION_MS]. */
    private fun publish(ranges: List<VideoRecordRange>, transitionList: List<TransitionData?>) {
        // Example: clips of 400, 2000 and 3000 ms give two entries, the first invalid since 400 <
        // TRANSITION_MS; when nothing is given and no transition is offered, the junction gets no
        // entry.
        videoDataSource.value = VideoData(ranges, (0 until ranges.size - 1).mapNotNull { i ->
            (transitionList.getOrNull(i)?.type ?: effectBoard.transitions.firstOrNull())?.let {
                TransitionData(it, ranges[i].playLengthMs >= TRANSITION_MS && ranges[i + 1].playLengthMs >= TRANSITION_MS)
            }
        })
    }

    internal fun onVideoDataChanged(data: VideoData) {
        videoRangesOf = data.ranges
        transitionRangesOf = data.transitions
        // An index left past the end by a removal clears the selection; a still valid index stays
        // selected.
        if (selectedIndex > data.ranges.lastIndex) selectedIndex = -1
        val total = data.ranges.sumOf { it.playLengthMs }
        // Adding stays allowed only while the total is strictly below the maximum, e.g. 59_000 of
        // 60_000 ms but not 60_000.
        canAddVideo.value = total < durationLimits.maxDurationMs
        timeline.value = TimelineState(data.ranges.map { it.playLengthMs }, activeRecord?.playLengthMs ?: total)
        selectedRange.value = activeRecord
        splittable.value = isSplittable(activeRecord)
        // The player gets the new ranges and restarts at time 0 on every change.
        videoPlayer?.setRanges(data.ranges, time = 0)
        timelineThumbParams?.let { updateTimelineThumbParams(it) }
    }

    /**
     * Uses the player position within the selected clip: with clips of 3000 and 4000 ms, clip 1
     * selected and position 4500, the offset is 1500 and 2500 ms remain, so both sides reach
     * MIN_RANGE_DURATION_MS.
     */
    private fun isSplittable(range: VideoRecordRange?): Boolean {
        if (range == null) return false
        val offset = playerPosition.value - startOf(selectedIndex)
        return offset >= MIN_RANGE_DURATION_MS && range.playLengthMs - offset >= MIN_RANGE_DURATION_MS
    }

    /**
     * Timeline start of the clip at index, the sum of the lengths before it; index 0 gives 0.
     */
    private fun startOf(index: Int): Long = videoRangesOf.take(index).sumOf { it.playLengthMs }

    /**
     * Which actions appear depends on whether any clip has pip applied; each starts checked and is
     * then narrowed by updateActionStates.
     */
    internal fun buildActionItems(isSplittable: Boolean): List<CheckableData<EditTool>> =
        updateActionStates(
            actionSource.getActions(videoRangesOf.any { it.pipApplied }).map { CheckableData(it, true) },
            isSplittable
        )

    internal fun updateActionStates(
        actionItems: List<CheckableData<EditTool>>,
        isSplittable: Boolean,
    ): List<CheckableData<EditTool>> = actionItems.map {
        // Checked means usable: SPLIT when splittable, DELETE while more than one clip remains,
        // every other tool when a clip is selected.
        when (it.data) {
            EditTool.SPLIT -> it.copy(checked = isSplittable)
            EditTool.DELETE -> it.copy(checked = videoRangesOf.size > 1)
            else -> it.copy(checked = activeRecord != null)
        }
    }

    fun selectRange(range: VideoRecordRange) {
        // A range not in the list gives -1, which clears the selection.
        selectedIndex = videoRangesOf.indexOf(range)
        actionItems.value = buildActionItems(isSplittable(activeRecord))
        publish(videoRangesOf, transitionRangesOf)
    }

    fun selectAspectIndex(position: Int): Boolean {
        // An index outside the clips is rejected and the selection stays as it was.
        if (position !in videoRangesOf.indices) return false
        selectedIndex = position
        publish(videoRangesOf, transitionRangesOf)
        return true
    }

    /** A clip lifted and dropped on the timeline opens the thumbs list, where clips are dragged into order. */
    fun moveRange(range: VideoRecordRange) {
        // Matches by mediaId, so a copy with other fields changed still finds its clip.
        if (!selectAspectIndex(videoRangesOf.indexOfFirst { it.mediaId == range.mediaId })) return
        pausePlayback()
        mode.value = TrimmerMode.ThumbsMode
    }

    fun swapVideoRanges(fromPosition: Int, toPosition: Int) {
        if (fromPosition !in videoRangesOf.indices || toPosition !in videoRangesOf.indices) return
        val ranges = videoRangesOf.toMutableList()
        // A move, not a swap: [A, B, C] moved from 0 to 2 becomes [B, C, A].
        ranges.add(toPosition, ranges.removeAt(fromPosition))
        selectedIndex = toPosition
        // Every junction falls back to the first offered transition in the new order.
        publish(ranges, emptyList())
    }

    fun removeRange(range: VideoRecordRange?) {
        val index = if (range == null) selectedIndex else videoRangesOf.indexOf(range)
        if (index !in videoRangesOf.indices) return
        // The last clip cannot be removed; the view is told through actionErrors.
        if (videoRangesOf.size <= 1) {
            actionErrors.value = Event(ActionError.DELETE)
            return
        }
        selectedIndex = -1
        // Example: removing B from [A, B, C] drops the B–C transition and keeps A–B, now between A
        // and C; removing C drops the last one, and publish rechecks validity.
        publish(videoRangesOf.filterIndexed { i, _ -> i != index }, transitionRangesOf.filterIndexed { i, _ -> i != minOf(index, transitionRangesOf.lastIndex) })
    }

    fun selectEditTool(tool: EditTool) {
        // Index and record are read once, so each branch acts on the clip selected when the tool
        // was chosen.
        val index = selectedIndex
        val record = activeRecord ?: return
        pausePlayback()
        when (tool) {
            // Steps to the next Rotation in declaration order, wrapping from the last back to the
            // first.
            EditTool.ROTATE -> replaceRange(index, record.copy(
                rotation = Rotation.values()[(record.rotation.ordinal + 1) % Rotation.values().size]
            ))
            EditTool.SPLIT -> split(index, record)
            EditTool.TRIM -> {
                mode.value = TrimmerMode.TrimMode
                // The trimmer gets the source's full duration and the clip's current play window.
                trimResults.value = Event(
                    TrimmerView.Params(record.durationMs, Range(record.playFromMs, record.playToMs))
                )
                trimmerThumbParams?.let { updateTrimmerThumbParams(it) }
            }
            EditTool.DELETE -> removeRange(record)
            // ADJUST_VOLUME only pauses playback here.
            EditTool.ADJUST_VOLUME -> Unit
        }
    }

    private fun split(index: Int, record: VideoRecordRange) {
        if (!isSplittable(record)) {
            actionErrors.value = Event(ActionError.SPLIT)
            return
        }
        // Source position under the playhead: playFromMs 2000, a clip starting at 4000 on the
        // timeline and the playhead at 5500 give a cut at 3500.
        val at = record.playFromMs + playerPosition.value - startOf(index)
        val first = record.copy(playToMs = at)
        // The second half gets a new mediaId so lookups by id, as in moveRange, tell the halves
        // apart.
        val second = record.copy(mediaId = ParcelUuid(UUID.randomUUID()), playFromMs = at)
        val ranges = videoRangesOf.toMutableList()
        ranges[index] = first
        ranges.add(index + 1, second)
        // The null at index gives the new junction the default transition, and the clip's old
        // outgoing transition shifts to index + 1, between the second half and the next clip.
        publish(ranges, transitionRangesOf.take(index) + null + transitionRangesOf.drop(index))
    }

    private fun replaceRange(index: Int, range: VideoRecordRange) {
        publish(videoRangesOf.toMutableList().also { it[index] = range }, transitionRangesOf)
    }

    fun updateEditedRange(range: Range<Long>, trimDuration: Long, isTrimmer: Boolean, isFinished: Boolean) {
        val record = activeRecord ?: return
        // The shown length follows the handles on every call; the clip itself changes only on a
        // finished trimmer gesture of at least MIN_RANGE_DURATION_MS.
        timeline.value = timeline.value.copy(changedVideoDurationMs = trimDuration)
        if (isTrimmer && isFinished && trimDuration >= MIN_RANGE_DURATION_MS) {
            replaceRange(selectedIndex, record.copy(playFromMs = range.lower, playToMs = range.upper))
        }
    }

    /** The trimmer shows the whole source of the selected clip, its frames unturned: the trimmer turns them by the clip's rotation. */
    fun updateTrimmerThumbParams(thumbParams: TrimmerView.ThumbParams) {
        trimmerThumbParams = thumbParams
        val record = activeRecord ?: return
        trimmerCollector = requestThumbs("VideoTrimmerRange", trimmerThumbs, e_2.b_2(thumbParams.width, thumbParams.height, thumbParams.count, record.durationMs),
            listOf(record.copy(playFromMs = 0, playToMs = record.durationMs, rotation = Rotation.ROTATION_0)))
    }

    fun updateTimelineThumbParams(thumbParams: TimelineVideoContainerView.ThumbParams) {
        timelineThumbParams = thumbParams
        // Covers all clips with thumbsPerScreen times screens thumbs, e.g. 8 per screen over 3
        // screens gives 24.
        timelineCollector = requestThumbs("VideoTrimmerTimeline", ThumbsHandler(this),
            e_2.b_2(thumbParams.width, thumbParams.height, thumbParams.thumbsPerScreen * thumbParams.screens, 10_000L), videoRangesOf)
    }

    /** Asks this view model's collector under [name] (made on first use) for thumbs of [ranges]. */
    private fun requestThumbs(name: String, handler: ThumbsHandler, options: e_2.b_2, ranges: List<VideoRecordRange>): a_2 =
        thumbCollector.getThumbCollector(name + System.identityHashCode(this), handler).apply {
            O(e_2(options, ranges.map { e_2.a_2(it.mediaId, it.sourceUri, LongRange(it.playFromMs, it.playToMs), it.rotation) }))
            K()
        }

    /**
     * Thumbs from the trimmer request are joined into one list, in map order, and sent to
     * timelineThumbsFlow; metadata is dropped.
     */
    private val trimmerThumbs = ThumbsHandler(object : g_2 {
        override fun b(data: Map<ParcelUuid, List<Bitmap>>) { timelineThumbs.tryEmit(data.values.flatten()) }
        override fun c(meta: b_2.b_3) {}
    })

    /**
     * Each map of thumbs by clip id replaces the replayed one on thumbsByRangeFlow.
     */
    override fun b(data: Map<ParcelUuid, List<Bitmap>>) { thumbsByRange.tryEmit(data) }

    override fun c(meta: b_2.b_3) { thumbsResults.value = Event(meta) }

    fun dropTransition(data: TransitionData) {
        mode.value = TrimmerMode.TransitionMode
        // Matched by identity, so only an entry of the current transitionRangesOf is found;
        // otherwise the index is -1.
        droppedTransition = transitionRangesOf.indexOfFirst { it === data }
        transitions.value = transitions.value.map { it.copy(checked = it.data == data.type) }
    }

    fun applyTransitionProvider(provider: TransitionEffectProvider<h_2>) {
        transitions.value = transitions.value.map { it.copy(checked = it.data == provider) }
        // With no dropped transition the index is -1, getOrNull returns null and only the
        // checkmarks change.
        val chosen = transitionRangesOf.getOrNull(droppedTransition) ?: return
        // Only the type matters: publish rebuilds each entry and recomputes its validity from the
        // clip lengths.
        publish(videoRangesOf, transitionRangesOf.toMutableList().also { it[droppedTransition] = chosen.copy(type = provider) })
    }

    fun applyAspect(settings: AspectSettings) {
        session.setAspectSettings(settings)
        currentAspectRatio = settings.aspectRatio.aspect.toFloat()
        aspects.value = aspects.value.map { it.copy(checked = it.data == settings) }
    }

    fun setSnapTolerance(msPerPixel: Long) {
        snapToleranceMs = msPerPixel
    }

    fun seekToTime(position: Long, finished: Boolean) {
        playerPosition.value = position
        videoPlayer?.seekTo(position.toInt())
        // Split availability is recomputed only when the seek gesture ends.
        if (finished) splittable.value = isSplittable(activeRecord)
    }

    fun onDurationLimitReached() {
        vibration.vibrate(VIBRATION_MS)
    }

    fun setIdleMode() {
        pausePlayback()
        // Toggles: idle goes back to preview, any other mode goes to idle.
        mode.value = if (mode.value is TrimmerMode.IdleMode) previewMode else TrimmerMode.IdleMode
    }

    fun confirmMode() {
        // In preview, confirming starts the export; in any other mode it returns to preview.
        when (mode.value) {
            is TrimmerMode.PreviewMode -> trimVideo()
            else -> mode.value = previewMode
        }
    }

    fun revertMode(): Boolean {
        // Returns false in preview so the caller can handle back itself.
        if (mode.value is TrimmerMode.PreviewMode) return false
        mode.value = previewMode
        return true
    }

    fun resumeIfTransitionMode() {
        if (mode.value is TrimmerMode.TransitionMode) startPlayback()
    }

    /**
     * Changed clips, or any transition that is not the first offered one, count as a change.
     */
    fun hasChanges(): Boolean =
        videoRangesOf != initialRanges || transitionRangesOf.any { it.type != effectBoard.transitions.firstOrNull() }

    fun resetEditorState() {
        selectedIndex = -1
        mode.value = previewMode
        // Initial clips with default transitions; the selection and mode reset as well.
        publish(initialRanges, emptyList())
    }

    fun stopTrimming(discard: Boolean) {
        exportJob?.cancel()
        exportJob = null
        // Discarding also sets the result to null, clearing the last export outcome for observers.
        if (discard) operationResults.value = null
    }

    fun togglePlayback() {
        if (playing.value) pausePlayback() else startPlayback()
    }

    internal fun startPlayback() {
        // Without a player nothing starts and playing stays false.
        val player = videoPlayer ?: return
        player.play(false)
        playing.value = true
    }

    fun pausePlayback() {
        videoPlayer?.pause()
        playing.value = false
    }

    fun updateSurface(holder: SurfaceHolder, trackData: TrackData?) {
        this.trackData = trackData
        // The player is created once, sized to the first surface frame; later surfaces reuse it.
        val player = videoPlayer ?: videoPlayerProvider.createPlayer(size = Size(holder.surfaceFrame.width(), holder.surfaceFrame.height()))
            .also { videoPlayer = it }
        // Listener, surface, ranges from time 0 and the original volume are applied again on every
        // surface.
        player.setPlayerListener(playerListener)
        player.attachSurface(holder)
        player.setRanges(videoRangesOf, time = 0)
        player.setVolume(originalVolume)
    }

    fun releaseSurface(holder: SurfaceHolder) {
        // Only detaches the surface; the player and its ranges are kept for the next
        // updateSurface.
        videoPlayer?.setSurface(null)
    }

    fun release() {
        pausePlayback()
        videoPlayer?.let(videoPlayerProvider::releasePlayer)
        videoPlayer = null
    }

    fun applyRanges(newRanges: List<VideoRecordRange>, onApplied: () -> Unit) {
        // Appended clips get the default transition at their new junctions, since
        // transitionRangesOf has no entries for them.
        publish(videoRangesOf + newRanges, transitionRangesOf)
        onApplied()
    }

    fun deleteUnusedFiles() {
        // Passes the paths of clips still in use; ranges whose uri has no path are left out of
        // that list.
        session.filterFiles(UnlistedFileFilter(videoRangesOf.mapNotNull { it.sourceUri.path }))
    }

    fun createMediaPickerRequest(context: Context): ContentPicker.PickerState<List<Uri>> =
        mediaPicker.createRequest(context, MediaPickerContract.createBundle(GalleryMode.ADD_TO_TRIMMER, maxCount = config.maxGalleryVideoSources()))

    fun launchPicker(host: WeakReference<Fragment>, intent: Intent, onPicked: (List<Uri>?) -> Unit) {
        mediaPicker.launch(host, intent, onPicked)
    }

    fun closeMediaPicker(host: WeakReference<Fragment>) {
        mediaPicker.attach(host)
    }

    fun setOriginalVolume(value: Float) {
        originalVolume = value
        videoPlayer?.setVolume(value)
    }

    fun setAdditionalVolume(value: Float) {
        // Only stored; it reaches the clips in saveVolumeChanges, while the original volume is
        // also applied to the player.
        additionalVolume = value
    }

    fun setUserVolumeChanging(isTracking: Boolean) {
        // A pending job is cancelled on every call; tracking pauses playback, and letting go
        // starts a new job.
        volumeJob?.cancel()
        if (isTracking) pausePlayback()
        else volumeJob = viewModelScope.launch { handleVolumeChangesDelay() }
    }

    fun restoreVolumes(originalVolume: Int?, additionalVolume: Int?) {
        // Percent values convert to fractions; a null side falls back to the last saved volume.
        this.originalVolume = originalVolume?.toFraction() ?: savedOriginalVolume
        this.additionalVolume = additionalVolume?.toFraction() ?: savedAdditionalVolume
        videoPlayer?.setVolume(this.originalVolume)
    }

    fun prepareVideoRecords() {
        viewModelScope.launch { saveVolumeChangesLaunch() }
    }

    internal fun saveVolumeChanges() {
        // The saved values update first, so a later restoreVolumes returns to them.
        savedOriginalVolume = originalVolume
        savedAdditionalVolume = additionalVolume
        SessionJsonSerializer.writeEditorEffects(session.file,
            RangeCopyProvider(SessionJsonSerializer.readEditorEffects(session.file), originalVolume, additionalVolume))
        // History volumes are reset and then reloaded from the session file just written.
        history.resetVolumes()
        history.loadFromSession()
        // Every clip is republished with the new additional volume.
        publish(videoRangesOf.map { it.copy(additionalAudioSourceVolume = additionalVolume) }, transitionRangesOf)
    }

    /** The clips, and the junctions' transitions as the editor and the export take AutoCut's effects: type 8, across each cut. */
    internal suspend fun serializeVideoRanges() {
        serializeVideoRangesLaunch()
        val effects = SessionJsonSerializer.readEditorEffects(session.file)
        SessionJsonSerializer.writeEditorEffects(session.file) {
            effects.copy(autoCutEffects = SerializableAutoCutEffectsParams(transitionRangesOf.mapIndexedNotNull { i, transition ->
                val cutMs = videoRangesOf.take(i + 1).sumOf { it.playLengthMs }
                // Example: clips of 3000 and 2000 ms put the transition at cut 3000, starting at
                // 2750 and lasting 500 ms; invalid transitions are skipped.
                SerializableTimedEffectParams(transition.type.clazz.simpleName, cutMs - TRANSITION_MS / 2, TRANSITION_MS, 8, null).takeIf { transition.isValid }
            }))
        }
    }

    private fun trimVideo() {
        val total = videoRangesOf.sumOf { it.playLengthMs }
        // Captured before the job starts, so the result carries the track data current at this
        // call.
        val track = trackData
        // Outside the duration limits the export is not started and a Failure is reported at once.
        if (total < durationLimits.minDurationMs || total > durationLimits.maxDurationMs) {
            operationResults.value = Event(ExportResult.Failure(EffectArgumentException()))
            return
        }
        pausePlayback()
        operationResults.value = Event(ExportResult.Started)
        exportJob = viewModelScope.launch {
            try {
                trimVideoLaunch()
                operationResults.value = Event(ExportResult.Success(videoRangesOf, track))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                operationResults.value = Event(ExportResult.Failure(e))
            }
        }
    }

    private companion object {
        /**
         * Shortest clip length a split or trim may leave.
         */
        const val MIN_RANGE_DURATION_MS = 1_000L
        /**
         * Both the transition length and the shortest clip length needed on each side of a
         * junction for it to be valid.
         */
        const val TRANSITION_MS = 500L
        const val VIBRATION_MS = 50L
    }
}
