/*
 * Holds the video editor's state for its screen. It owns the player and turns user actions on
 * colours, masks, speed and visual effects, texts, stickers, blurs, interactions, AutoCut music
 * and captions into changes of the shared EditorHistory, which the player and the export both
 * read. The player is created on the first surface attach, fed the history's stacks and music, and
 * wired to history listeners that release removes again. Object effects live twice: as FenneNor
 * values in objectEffects, which the board draws, and as timed drawables in the history; most
 * edits update both and then rewrite the session JSON through serializeAllEffects. A panel opens
 * with loadEffects, which builds an EffectHistory for its mode, and closes through
 * applyEffectsChanges or discardEffectsChanges.
 */
package editor

import app.json.MusicEffectParamsMapper
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid
import android.util.Size
import android.view.SurfaceHolder
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.alert.DialogHost
import app.autocut.AutoCutRepository
import app.autocut.TrackLoadState
import app.captions3.CaptionsProcessor
import app.config.LicenseController
import app.captions2.CaptionsData
import app.draft2.Draft
import app.draft2.DraftManager
import app.draft2.TrackData
import app.editor3.ConfirmationDialogType
import app.editor3.EditorEffects
import app.editor3.EditorHistory
import app.editor3.EffectHistory
import app.editor3.PollKind
import app.editor3.StickerEffectParams
import app.editor3.ThumbCollectorRegistry
import app.editor3.TimeLineEntryPosition
import app.editor4.EffectsData
import app.editor4.ItemsProvider
import app.gl.Viewport
import app.playback.PlayerState
import app.effects.media.AspectRatioProvider
import app.effects.media.SaveMode
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.json.EditorArEffectHandler
import app.json.EditorConfig
import app.fennenor.FenneNorFilter
import app.json.EditorSession
import app.json.FenneNorHandler
import app.json.PlayerHolder
import app.json.StickerLoader
import app.player.PlayerScaleType
import app.session.effects.MusicEffectsController
import app.textoverlay.TextOnVideoAppearanceParams
import app.textoverlay.TextOnVideoTypeface
import app.ui.PopupFactory
import app.video.VideoRangeList
import app.video.VideoRecordRange
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.effects.EffectItem
import com.fenriro.sdk.core.effects.g_2
import com.fenriro.sdk.ve.thumbs.ThumbsData
import com.fenriro.sdk.ve.thumbs.b_2
import com.fenriro.sdk.ve.thumbs.e_2
import com.fenriro.sdk.ve.thumbs.h_2
import kotlin.math.ceil
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.ui.widget.ThumbnailsView
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import app.player.PlayerError
import app.player.VideoPlayer
import app.player.VideoPlayerProvider
import java.io.File
import java.util.Stack
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import app.json.EffectParamsMapper
import app.json.SessionJsonSerializer
import app.editor3.EditorColor
import app.editor4.PlaybackState
import app.effects2.CoroutineDispatchers
import app.ui.Event
import autocut2.AutoCutMusicState
import autocut2.DownloadState
import autocut2.Track
import com.fenriro.sdk.veui.domain.SerializableAutoCutEffectsParams
import com.fenriro.sdk.veui.domain.SerializableEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import effect.timeline.TimedEffect
import effect.timeline.VisualTimedEffect
import effect.timeline.SpeedTimedEffect
import effect.timeline.EffectStacks
import com.fenriro.sdk.core.effects.t_2
import app.editor2.DurationHelper
import com.fenriro.sdk.core.effects.x_2
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import android.graphics.Matrix
import app.editor2.setTransformedQuad
import app.music.MusicEffect
import music.MusicEditorParams
import music.MusicTrack
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.core.effects.n_2
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import effects.EffectRegistry
import app.timeline.TimelineSettings
import app.export3.ExportParams2
import com.fenriro.sdk.effects.ve.`object`.GlideGifDecoderProvider
import mask.MaskEffect
import androidx.core.content.ContextCompat
import com.fenriro.sdk.core.effects.EffectDrawable
import veui.R

/**
 * autoCutConfigured decides whether init loads AutoCut tracks and what supportsAutoCut answers.
 * The player is the one collaborator this class creates itself (attachSurface) and drops again
 * (release).
 */
class EditorViewModel(
    internal val context: Context,
    internal val arEffectHandler: EditorArEffectHandler,
    internal val editorSession: EditorSession,
    private val stickerLoader: StickerLoader,
    private val musicEffectsController: MusicEffectsController,
    val editorConfig: EditorConfig,
    private val editorEffects: EditorEffects,
    private val captionsProcessor: CaptionsProcessor,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val mediaSizeResolver: MediaSizeResolver,
    private val videoPlayerProvider: VideoPlayerProvider,
    internal val fenneNorHandler: FenneNorHandler,
    private val editorHistory: EditorHistory,
    private val playerHolder: PlayerHolder,
    private val draftManager: DraftManager,
    private val saveMode: SaveMode,
    private val scaleType: PlayerScaleType,
    private val itemsProvider: ItemsProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    private val thumbCollectorRegistry: ThumbCollectorRegistry,
    val draftsPopup: PopupFactory,
    val dialogProvider: DialogHost,
    private val autoCutRepository: AutoCutRepository,
    private val autoCutConfigured: Boolean
) : ViewModel() {

    /**
     * stateFlow starts at OpenedStage and restoreEffectsDelay moves it to FinishedStage; while it
     * is CancelledStage, isReadyForEdit and so canApplyEffect answer false.
     */
    sealed interface EditorMode {
        object OpenedStage : EditorMode
        object FinishedStage : EditorMode
        object CancelledStage : EditorMode

        enum class LoadingStage : EditorMode { NONE }
    }

    /**
     * saveChanges emits Saving, Saved and Done in that order, and isSaving reads only the last
     * replayed value.
     */
    enum class SaveState { Preparing, Prepared, Loading, Loaded, Saving, Saved, Done }

    /**
     * Actions reach the screen one at a time, wrapped in an Event, through actionEvent; a
     * ShowDialog built without callbacks does nothing on either answer.
     */
    sealed class Action {
        class ShowDialog(
            val type: ConfirmationDialogType,
            val onConfirm: () -> Unit = {},
            val onCancel: () -> Unit = {}
        ) : Action()

        class DoActionNext(val action: () -> Unit) : Action()
    }

    sealed class Message {
        object Hide : Message()
    }

    /**
     * attachSurface and resetLayout both set this unblocked.
     */
    data class OverlayState(val isBlocked: Boolean)

    /**
     * Only postAppliedEffects builds this; containsVisual is false during an auto-cut session even
     * when transitions are on, and showCaptions follows the licence, not the session.
     */
    data class AppliedEffectsState(
        val containsColor: Boolean,
        val containsMask: Boolean,
        val containsText: Boolean,
        val containsSticker: Boolean,
        val containsMusic: Boolean,
        val containsBlur: Boolean,
        val containsInteraction: Boolean,
        val containsTime: Boolean,
        val containsCaptions: Boolean,
        val containsVisual: Boolean,
        val containsAutoCutState: Boolean,
        val showCaptions: Boolean
    )

    /**
     * These getters hand the injected objects, under other names, to the helper coroutines and
     * collectors that are built with this view model.
     */
    internal val storage: EditorSession get() = editorSession
    internal val selectionState: EditorHistory get() = editorHistory
    internal val effectsRepository: EditorEffects get() = editorEffects
    internal val currentDraft: Draft get() = draftManager.current.value
    internal val captionsManager: CaptionsProcessor get() = captionsProcessor
    internal val previewRenderer: StickerLoader get() = stickerLoader
    internal val mediaRepository: ItemsProvider get() = itemsProvider
    internal val settingsStore: AutoCutRepository get() = autoCutRepository
    /**
     * execute() runs after each write of the session file, so what it holds follows the file; the
     * var is nullable and every call goes through a safe call.
     */
    internal var soundSettings: MusicEffectsController? = musicEffectsController
    internal var player: VideoPlayer? = null
    internal var actionHistory: EffectHistory? = null
    internal var playerJob: Job? = null
    internal var exportCallback: SessionJsonSerializer.SerializedEditorEffects? = null
    /**
     * Zero by zero until setBoardSize runs; the player's size, frame effects and the centring of
     * new texts, stickers and interactions all read it.
     */
    internal var previewSize = Size(0, 0)

    internal val stateFlow = MutableStateFlow<EditorMode>(EditorMode.OpenedStage)
    /**
     * While set, isReadyForEdit answers false and postAppliedEffects posts nothing.
     */
    internal val processingFlag = AtomicBoolean(false)
    /**
     * Set by lockPlayback and cleared by unlockPlayback and attachSurface; only resumePlayback
     * looks at it, so startPlayback still plays while it is set.
     */
    internal val editLocked = AtomicBoolean(false)
    internal val _uiState = MutableLiveData<AppliedEffectsState>()
    val uiState: LiveData<AppliedEffectsState> = _uiState
    internal val _messages = MutableLiveData<Message>()
    val overlayMessage: LiveData<Message> = _messages
    internal val playerStatus = MediatorLiveData<EffectsData>()
    val effectsData: LiveData<EffectsData> = playerStatus
    internal val effectListener = AutoCutEffectsMediator()
    /**
     * One of colorEffects' two sources; its events carry the colour name to check.
     */
    internal val backgroundScope = MutableLiveData<Event<String?>>()
    internal val playbackStateFlow = MutableStateFlow(PlaybackState.PAUSED)
    val playbackState: LiveData<PlaybackState> = playbackStateFlow.asLiveData()
    internal val currentPosition = MutableLiveData<Int>()
    val playbackPosition: LiveData<Int> = currentPosition
    internal val duration = MutableLiveData<Int>()
    val videoDuration: LiveData<Int> = duration
    val applyingEffectId = MutableLiveData<ParcelUuid?>()
    /**
     * Reads applyingEffectId, so it is non-null exactly while an effect is held down or selected.
     */
    internal val trackUuid: ParcelUuid? get() = applyingEffectId.value
    val autoCutMusicState = MutableLiveData<AutoCutMusicState>()
    /**
     * Holds no replay, so the combine in init emits nothing until copyTrackFile or a repository
     * collector sends a first state.
     */
    internal val musicFlowShared = MutableSharedFlow<AutoCutMusicState>()
    /**
     * Keyed by AutoCut track id; copyTrackFile clears it before each insert, so it holds at most
     * one file and only the latest download counts as Downloaded.
     */
    private val downloadedTracks = HashMap<String, File>()
    internal val musicSources = MutableLiveData<List<TextOnVideoTypeface>>()
    val objectEffects = MutableLiveData<Set<FenneNor>>()
    val overlayState = MutableLiveData<OverlayState>()
    val screenViewport = MutableLiveData<Viewport>()
    /**
     * Both sources share the same two refs, so each callback sees what the other stored last;
     * initMusicTracks takes these refs and this LiveData.
     */
    val colorEffects = MediatorLiveData<List<CheckableArEffect>>().apply {
        val effectsRef = Ref.ObjectRef<List<CheckableArEffect>?>()
        // Starting non-null matters because initMusicTracks returns early on a null name; with
        // this start the list can publish as soon as it arrives.
        val nameRef = Ref.ObjectRef<String?>().apply { element = "" }
        addSource(arEffectHandler.checkableEffects, FunctionObserver(EffectListLoadCallback(effectsRef, nameRef, this@EditorViewModel, this)))
        addSource(backgroundScope, FunctionObserver(EffectNameLoadCallback(nameRef, effectsRef, this@EditorViewModel, this)))
    }
    val errorEvent: LiveData<Event<Exception>> = arEffectHandler.errorEvents
    val playerErrorEvent = MutableLiveData<Event<PlayerError>>()
    val noSpaceLeftEvent = MutableLiveData<Event<Unit>>()
    val editorEvent = MutableLiveData<Event<Unit>>()
    val actionEvent = MutableLiveData<Event<Action>>()
    val interactionEvent = MutableLiveData<Event<PollKind>>()
    val thumbsMeta = MutableLiveData<ThumbsData.ThumbsMeta>()
    val thumbnails = MutableStateFlow<List<Bitmap>>(emptyList())
    val effectsApplied = MutableLiveData<Boolean>()
    val effectsHistory = MutableLiveData<Stack<ArrayList<TimeLineEntryPosition>>>()
    /**
     * A replay of one lets isSaving and late collectors read the latest save stage.
     */
    val saveState = MutableSharedFlow<SaveState>(replay = 1)
    /**
     * A session without aspect settings reads as the original aspect.
     */
    val aspectSettings: AspectSettings get() = editorSession.getAspectSettings() ?: EditorAspectSettings.Original()
    /** The colour in effect when the open panel opened: the colour panel's Reset puts it back. */
    var selectedMask: ArEffect = ArEffect()
        /**
         * Only loadEffects and initMusicTracks assign it.
         */
        private set
    /**
     * The source of each music item; postAppliedEffects marks music whenever this list is
     * non-empty.
     */
    internal val audioTracks get() = selectionState.effectItems.map { it.sourceUri }
    /** The auto-cut state: the session holds AutoCut's effects (the history's isAutoCutSession); captions, music and time are then disabled. */
    internal val hasActiveSession get() = draft.isAutoCutSession
    internal val draft get() = editorHistory
    /**
     * Set by setAutoCutRunning: true when a track is chosen, false when the session is discarded.
     */
    private var autoCutApplied = false
    /**
     * tryEmit never suspends, so the player callback does not block; one extra slot lets a state
     * wait while the collector is busy, and further states are dropped while that slot is full.
     */
    private val playerStates = MutableSharedFlow<PlayerState>(extraBufferCapacity = 1)
    /**
     * attachSurface gives it the ranges; from then on it turns a position on the whole video into
     * the time bundle of the range it falls in, and yields the total duration.
     */
    private val durationHelper = DurationHelper()
    /**
     * One matrix shared by every setTransformedQuad call in this class.
     */
    private val transformMatrix = Matrix()
    /**
     * A LinkedHashSet keeps restored effects in the order they were added, and objectEffects gets
     * a copy of it after each add.
     */
    private val restoredObjectEffects = LinkedHashSet<FenneNor>()
    /**
     * The effect started by applyArEffect with no end yet; stopEffectApplying closes it and clears
     * it.
     */
    private var applyingEffect: TimedEffect<*>? = null
    /**
     * Kept so that refreshThumbnails can send the last request again.
     */
    private var thumbRequest: e_2? = null
    private val thumbsObserver = object : com.fenriro.sdk.ve.thumbs.g_2 {
        override fun b(data: Map<ParcelUuid, List<Bitmap>>) {
            // Bitmaps are laid out in the order of the request's items, and an item with no entry
            // in data adds none.
            thumbnails.value = thumbRequest?.items.orEmpty().flatMap { data[it.id].orEmpty() }
        }

        override fun c(meta: b_2.b_3) {
            thumbsMeta.value = meta
        }
    }
    /**
     * Kept as fields so that release removes the very same instances that attachSurface
     * registered.
     */
    private val effectsApplier: (EffectStacks) -> Unit = { player?.applyEffects(it) }
    private val musicApplier: (List<MusicEffect>) -> Unit = { player?.setMusicEffects(it.toList()) }

    /**
     * Each callback posts rather than sets, so the player may call it from any thread.
     */
    private val playerListener = object : VideoPlayer.PlayerListener {
        override fun onPlayerStateChanged(newState: PlayerState) {
            playerStates.tryEmit(newState)
        }

        override fun onDurationsChanged(durations: List<LongRange>) {
            // The durations are summed, so ranges 0..3000 and 5000..9000 give 3000 + 4000 = 7000
            // ms.
            duration.postValue(durations.sumOf { it.last - it.first }.toInt())
        }

        override fun onPlaybackPosition(position: Int) {
            currentPosition.postValue(position)
        }

        override fun onViewportChanged(viewport: Viewport) {
            screenViewport.postValue(viewport)
        }

        override fun onError(error: PlayerError) {
            playerErrorEvent.postValue(Event(error))
        }
    }

    /**
     * async starts each load as soon as the view model is built, so these run alongside init and
     * callers await the results.
     */
    internal val initialDataDeferred: Deferred<Unit> = viewModelScope.async { arEffectHandler.prepareData() }
    internal val visualEffectsDeferred: Deferred<List<g_2>> = viewModelScope.async { VisualEffectsAsyncLoader(this@EditorViewModel).load() }
    internal val timeEffectsDeferred: Deferred<List<g_2>> = viewModelScope.async { TimeEffectsAsyncLoader(this@EditorViewModel).load() }

    init {
        // The GIF decoder is set on the registry before the restore below can build sticker
        // effects.
        EffectRegistry.gifDecoderProvider = GlideGifDecoderProvider(context)
        viewModelScope.launch { loadTextFonts() }
        viewModelScope.launch { restoreEffects() }
        // Player states flow from the listener through playerStates into this collector.
        viewModelScope.launch { playerStates.collect(ProcessingStateCollector(this@EditorViewModel)) }
        viewModelScope.launch { autoCutRepository.stateFlow.collect(TransformCollector(this@EditorViewModel)) }
        // A download the repository finished before this editor opened is not this editor's choice.
        viewModelScope.launch { autoCutRepository.themesFlow.drop(1).collect(ExportProgressCollector(this@EditorViewModel)) }
        // Tracks are loaded only when AutoCut is configured, so otherwise the repository's
        // stateFlow stays as the repository left it.
        if (autoCutConfigured) viewModelScope.launch { autoCutRepository.loadMusicTracks() }
        viewModelScope.launch {
            // combine re-emits whenever the track list or the playback state changes, so a track's
            // playing mark follows play and pause.
            combine(musicFlowShared, playbackStateFlow, ::mapAutoCutMusicState).collect(ItemCollector(this@EditorViewModel))
        }
    }

    /** The downloaded AutoCut track plays under the whole video, as AutoCut's theme track does (history, player, session); its row shows it taken. */
    internal suspend fun copyTrackFile(trackId: String, file: File) {
        // The copy overwrites any file of the same name in the session's temp dir.
        val copy = file.copyTo(File(editorSession.tempDir, file.name), true).also { downloadedTracks.clear(); downloadedTracks[trackId] = it }
        // first() takes the repository's current state without waiting for a new one.
        val tracks = autoCutRepository.stateFlow.first()
        // A track id missing from the list leaves the title empty and the artist null.
        val track = (tracks as? TrackLoadState.Success)?.listOfTracks?.find { it.id == trackId }
        // The single track replaces every music item the history held.
        selectionState.effectItems = listOf(TrackData(
            id = runCatching { UUID.fromString(trackId) }.getOrElse { UUID.nameUUIDFromBytes(trackId.toByteArray()) },
            title = track?.trackName.orEmpty(), artist = track?.artist, localUri = Uri.fromFile(copy),
            toMs = durationHelper.getTotalDuration().toLong(),
        ).let { editorSession.createTrackRange(it, 0, 0, it.durationMs, 0) })
        // The session is written first, then the tool marks are refreshed, then the list is
        // re-sent so that the row reads Downloaded.
        serializeAllEffects()
        postAppliedEffects()
        musicFlowShared.emit(copyVideoRanges(tracks))
    }

    /**
     * An empty Success and Idle both map to Empty; each Track starts as not playing, and
     * mapAutoCutMusicState sets that flag later from the playback state.
     */
    internal fun copyVideoRanges(state: TrackLoadState): AutoCutMusicState = when (state) {
        is TrackLoadState.Success -> if (state.listOfTracks.isEmpty()) AutoCutMusicState.Empty else AutoCutMusicState.Success(
            state.listOfTracks.map {
                Track(if (downloadedTracks.containsKey(it.id)) DownloadState.Downloaded else DownloadState.NotDownloaded, false, it)
            }
        )
        TrackLoadState.Loading -> AutoCutMusicState.Loading
        TrackLoadState.Idle -> AutoCutMusicState.Empty
    }

    /**
     * Both conditions are needed: nothing may be processing, and the editor must not be cancelled.
     */
    fun isReadyForEdit(): Boolean = !processingFlag.get() && stateFlow.value != EditorMode.CancelledStage

    /**
     * True exactly while the session holds AutoCut's effects.
     */
    fun isStateCompleted(): Boolean = hasActiveSession

    fun isCaptionsAvailable(): Boolean = LicenseController.license.supportsClosedCaptions

    fun supportsAutoCut(): Boolean = autoCutConfigured

    /**
     * Each of these offers a tool only when the config or the handler has entries for it; a mask
     * list not yet loaded counts as empty.
     */
    fun supportsTimeEffects(): Boolean = editorEffects.time.isNotEmpty()

    fun supportsVisualEffects(): Boolean = editorEffects.visual.isNotEmpty()

    fun supportsMaskEffects(): Boolean = arEffectHandler.effectItems.value?.isNotEmpty() == true

    fun hasTimedEffects(): Boolean = editorHistory.hasSpeedEffects

    /** An effect pressed in the open panel since it opened, or another colour than the one it opened with. */
    fun hasAppliedEffects(): Boolean = actionHistory?.hasChanges() == true || checkedColor() != selectedMask

    /**
     * With no list yet, or nothing checked, this gives a default ArEffect, so hasAppliedEffects
     * then compares that default with selectedMask.
     */
    private fun checkedColor(): ArEffect = colorEffects.value?.firstOrNull { it.isChecked }?.effect ?: ArEffect()

    /** Anything in the history (the preview's and the export's effects, volumes and music) that leaving would lose. */
    fun hasChanges(): Boolean = editorHistory.hasEffects || editorHistory.isVolumeChanged || editorHistory.effectItems.isNotEmpty()

    /**
     * Only the stage Saving counts; Saved and Done, or nothing emitted yet, give false.
     */
    fun isSaving(): Boolean = saveState.replayCache.lastOrNull() == SaveState.Saving

    fun isAutoCutApplied(): Boolean = autoCutApplied

    fun isDraftsEnabled(): Boolean = saveMode != SaveMode.DISABLED

    /**
     * Only the two asking modes offer a draft; any other enabled mode gives false.
     */
    fun canSaveDraft(): Boolean = saveMode == SaveMode.ENABLED_ASK_TO_SAVE || saveMode == SaveMode.ENABLED_ASK_IF_SAVE_NOT_EXPORT

    fun shouldDiscardAll(): Boolean = !isSaveEnabled()

    /**
     * Saving is proposed only when drafts are enabled and the history holds something to lose.
     */
    fun shouldSave(): Boolean = isSaveEnabled() && hasChanges()

    private fun isSaveEnabled(): Boolean = saveMode != SaveMode.DISABLED

    /**
     * Checked before clearCurrentSession clears the history, so it sees what was there when the
     * user discarded.
     */
    private fun isEditorEmpty(): Boolean = !hasTimedEffects() && objectEffects.value.isNullOrEmpty()

    /**
     * One effect at a time: applyArEffect sets applyingEffectId and stopEffectApplying clears it.
     */
    fun canApplyEffect(): Boolean = isReadyForEdit() && applyingEffectId.value == null

    fun getVideoSize(): Size = previewSize

    fun setBoardSize(size: Size) {
        previewSize = size
    }

    fun setAutoCutRunning(running: Boolean) {
        autoCutApplied = running
    }

    fun postAction(action: () -> Unit) {
        // The action is run by whoever observes actionEvent, not here.
        actionEvent.value = Event(Action.DoActionNext(action))
    }

    fun getResolvedState(): EditorMode = stateFlow.value

    fun onScreenStarted(isContainsAnyView: Boolean, isContainsSavedView: Boolean) {
        // The screen reports which views it holds, and the coroutine receives the negations: no
        // view at all, no saved view.
        viewModelScope.launch { OnStartCoroutine(this@EditorViewModel, !isContainsAnyView, !isContainsSavedView).run(this) }
    }

    fun onScreenStopped() {
        pausePlayback()
    }

    /** The fragment hands this view model no callbacks to keep, so there is nothing to drop. */
    fun clearCallbacks() {}

    /**
     * The same as attachSurface.
     */
    fun initPlayer(holder: SurfaceHolder, ranges: List<VideoRecordRange>) {
        attachSurface(holder, ranges)
    }

    fun attachSurface(holder: SurfaceHolder, ranges: List<VideoRecordRange>) {
        // The player is created only once; a later attach reuses it and only re-attaches the
        // surface and ranges.
        val player = player ?: videoPlayerProvider.createPlayer(size = previewSize).also {
            it.setScaleType(scaleType)
            it.setPlayerListener(playerListener)
            it.setVolume(getVideoVolume())
            this.player = it
            // The current stacks and music are pushed once here, and the listeners registered next
            // push every later change.
            it.applyEffects(editorHistory.stacks)
            it.setMusicEffects(editorHistory.effectItems.toList())
            editorHistory.addStateListener(effectsApplier)
            editorHistory.addEffectsListener(musicApplier)
        }
        player.attachSurface(holder)
        durationHelper.setRanges(ranges)
        // Playback resumes at the last known position, or at 0 if there is none.
        player.setRanges(ranges, time = currentPosition.value ?: 0)
        editLocked.set(false)
        overlayState.value = OverlayState(false)
        // Runs after every attach, so the cover source follows the latest ranges.
        holdCoverSource(ranges)
    }

    /** The video the cover screen takes its frames from (PlayerHolder), as the editor plays it; a cover taken stays. */
    private fun holdCoverSource(ranges: List<VideoRecordRange>) {
        // The session's aspect ratio wins; without one, the provider's default is used.
        val aspectRatio = editorSession.getAspectSettings()?.aspectRatio ?: aspectRatioProvider.provide()
        val size = mediaSizeResolver.resolveSize(mediaResolutionProvider.recordResolution, aspectRatio)
        // The existing source uri is kept (Uri.EMPTY if there was none), together with the
        // history's stacks and music list, and null as the last argument.
        playerHolder.player = ExportParams2(
            playerHolder.player?.sourceUri ?: Uri.EMPTY, VideoRangeList(ranges), editorHistory.stacks, editorHistory.effectItems,
            getVideoVolume(), size, aspectRatio, null
        )
    }

    /**
     * Rebuilds a stored colour filter (type 0, from its file), visual effect (type 1), speed effect
     * (type 3), mask (type 4, from its folder) or transition (type 8) on the attached video ranges;
     * other types, or a class the editor does not offer, give null.
     */
    internal fun createTimedEffect(params: SerializableTimedEffectParams): TimedEffect<*>? {
        // The type picks how the drawable is found; a frame effect that fails to build becomes
        // null rather than throwing.
        val info = AdditionalInfoProperty.get(params)
        val drawable = when (TimedEffectTypeProperty.get(params)) {
            0 -> info?.let { runCatching { EffectRegistry.createVideoFrameEffect(it, previewSize) }.getOrNull() }
            1 -> editorEffects.visual.find { it.clazz.simpleName == DrawableClassNameProperty.get(params) }?.provide()
            3 -> editorEffects.time.find { it.clazz.simpleName == DrawableClassNameProperty.get(params) }?.provide()
            4 -> info?.let { MaskEffect(Uri.parse(it)) }
            8 -> editorEffects.transitions.find { it.clazz.simpleName == DrawableClassNameProperty.get(params) }?.provide()
            else -> null
        }
        // An effect starting at 1500 and lasting 2000 ends at 3500; both ends are turned into time
        // bundles over the current ranges.
        val endMs = (params.startOnTimelineMs + params.effectDurationMs).toInt()
        val start = durationHelper.getTimeBundleFromTotalPosition(params.startOnTimelineMs.toInt())
        val end = durationHelper.getTimeBundleFromTotalPosition(endMs)
        // Only t_2 and x_2 drawables give a timed effect, so a transition or mask of another type
        // yields null.
        return when (drawable) {
            is t_2 -> SpeedTimedEffect(drawable, start, params.startOnTimelineMs.toInt(), end, endMs)
            is x_2 -> VisualTimedEffect(drawable, start, params.startOnTimelineMs.toInt(), end, endMs)
            else -> null
        }
    }

    /** Drops the object effects before a restore adds the stored ones again. */
    internal fun refreshEffects() {
        // postValue lets a restore clear the board from any thread.
        restoredObjectEffects.clear()
        objectEffects.postValue(emptySet())
    }

    /** Off the main thread, where the image loader refuses to wait. */
    internal suspend fun loadFenneNor(params: SerializableFenneNorParams.Blur): Bitmap? = withContext(CoroutineDispatchers.io) {
        // A bitmap that fails to load gives null instead of throwing.
        runCatching { editorSession.loadBitmap(params.bitmapUri) }.getOrNull()
    }

    /** The interaction kind picked in the interactions sheet. */
    fun postInteraction(type: PollKind) {
        interactionEvent.value = Event(type)
    }

    internal fun createEffectView(
        uuid: ParcelUuid, bitmap: Bitmap, coordinates: FenneNorCoordinatesParams, startOnTimelineMs: Long,
        effectDurationMs: Long, timelineIndex: Int, creationTimestampMs: Long, title: String, titleIndex: Int,
        type: String, squareSize: Int
    ): VisualTimedEffect {
        // The board gets the blur through restoredObjectEffects, and the returned timed effect
        // carries a square bitmap effect of squareSize.
        return restoreObjectEffect(
            FenneNor.BlurEffect(uuid, startOnTimelineMs, effectDurationMs, timelineIndex, coordinates, creationTimestampMs, false, title, titleIndex, blurShape(type), bitmap, squareSize)
        ) { EffectRegistry.createSquareBitmapEffect(uuid.uuid, bitmap, it, squareSize) }
    }

    /**
     * A type string isCircle accepts gives an oval; anything else gives a rectangle.
     */
    private fun blurShape(type: String) =
        if (FenneNor.BlurEffect.ShapeType.isCircle(type)) FenneNor.BlurEffect.ShapeType.Oval else FenneNor.BlurEffect.ShapeType.Rectangle

    /**
     * The blur masks as the blur editor last saved them into the session (it keeps their drawables in
     * the history itself), built as a restore builds them: on the blur editor's Done the board and the
     * stored object effects take them in, so the editor's next save writes them back rather than over them.
     */
    fun takeSavedBlurEffects() = viewModelScope.launch {
        // A mask whose bitmap cannot be loaded is left out.
        val masks = SessionJsonSerializer.readEditorEffects(storage.file).objectEffects.filterIsInstance<SerializableFenneNorParams.Blur>().mapNotNull { params ->
            loadFenneNor(params)?.let { bitmap ->
                params.run { FenneNor.BlurEffect(uuid, startOnTimelineMs, effectDurationMs, timelineIndex, coordinates, creationTimestampMs, false, title, titleIndex, blurShape(type), bitmap, squareSize) }
            }
        }
        // Blur entries on the board are replaced by the saved ones; texts, stickers and
        // interactions stay.
        objectEffects.value = objectEffects.value.orEmpty().filterNot { it is FenneNor.BlurEffect }.toSet() + masks
        soundSettings?.execute()
    }

    internal fun createFenneNor(
        uuid: ParcelUuid, uri: Uri, coordinates: FenneNorCoordinatesParams, title: String, startOnTimelineMs: Long,
        effectDurationMs: Long, timelineIndex: Int, creationTimestampMs: Long, isHiRes: Boolean, hiResUrl: String
    ): VisualTimedEffect = restoreObjectEffect(
        FenneNor.StickerEffect(uuid, startOnTimelineMs, effectDurationMs, timelineIndex, coordinates, creationTimestampMs, uri, isHiRes, title, hiResUrl)
    ) { EffectRegistry.createUriEffect(uuid.uuid, uri, it) }

    /** A text whose stored bitmap cannot be read is not restored. */
    internal suspend fun createFenneNorAsync(params: SerializableFenneNorParams.Text): VisualTimedEffect? {
        val bitmap = withContext(CoroutineDispatchers.io) {
            runCatching { editorSession.loadBitmap(params.bitmapUri) }.getOrNull()
        } ?: return null
        return params.run {
            restoreObjectEffect(
                FenneNor.TextEffect(uuid, startOnTimelineMs, effectDurationMs, timelineIndex, coordinates, creationTimestampMs, textParams, bitmap)
            ) { EffectRegistry.createBitmapEffect(uuid.uuid, bitmap, it) }
        }
    }

    /**
     * Each restored effect is added to the set and the whole set is re-posted, so the board gets
     * them one by one as the restore goes.
     */
    private fun restoreObjectEffect(effect: FenneNor, createDrawable: (n_2) -> x_2): VisualTimedEffect {
        restoredObjectEffects.add(effect)
        objectEffects.postValue(restoredObjectEffects.toSet())
        return timedObjectEffect(effect, createDrawable)
    }

    /**
     * The render params take the quad from the effect's coordinates and the drawable is built over
     * them; updateFenneNor later moves the render params it finds on the drawable.
     */
    private fun timedObjectEffect(effect: FenneNor, createDrawable: (n_2) -> x_2): VisualTimedEffect {
        val renderParams = n_2()
        effect.coordinates.run { renderParams.setTransformedQuad(x, y, width, height, scale, rotation, transformMatrix) }
        val startMs = effect.startOnTimelineMs.toInt()
        val endMs = (effect.startOnTimelineMs + effect.effectDurationMs).toInt()
        return VisualTimedEffect(
            createDrawable(renderParams),
            durationHelper.getTimeBundleFromTotalPosition(startMs),
            startMs,
            durationHelper.getTimeBundleFromTotalPosition(endMs),
            endMs
        )
    }

    /** The stored music effects; an equalizer is found again by its filter graph. */
    internal fun createMusicTracks(params: List<SerializableMusicEffectParams>): List<MusicEffect> =
        MusicEffectParamsMapper.toEffects(context, params)

    private fun resetLayout() {
        overlayState.value = OverlayState(false)
    }

    /**
     * Undoes what attachSurface registered; without this, the history would keep calling into a
     * released player.
     */
    private fun release() {
        editorHistory.removeStateListener(effectsApplier)
        editorHistory.removeEffectsListener(musicApplier)
        player?.release()
        player = null
    }

    /**
     * Any surface loss releases the player, and the next attach creates a new one.
     */
    fun releaseSurface(holder: SurfaceHolder) {
        release()
    }

    fun lockPlayback() {
        editLocked.set(true)
        pausePlayback()
    }

    fun unlockPlayback() {
        editLocked.set(false)
    }

    fun resumePlayback() {
        if (!editLocked.get()) {
            startPlayback()
        }
    }

    /**
     * The state is set even with no player, so the UI can show playing before one exists.
     */
    fun startPlayback() {
        player?.play()
        playbackStateFlow.value = PlaybackState.PLAYING
    }

    fun pausePlayback() {
        player?.pause()
        playbackStateFlow.value = PlaybackState.PAUSED
    }

    fun stopPlayback() {
        pausePlayback()
        // Pausing before the seek leaves the player stopped at 0.
        seekTo(0)
    }

    /**
     * Only PAUSED starts playback; playing, playing along with an effect and timeline tracking all
     * pause.
     */
    fun togglePlayback() {
        if (playbackStateFlow.value == PlaybackState.PAUSED) startPlayback() else pausePlayback()
    }

    /**
     * The position is set at once rather than waiting for the player's next report.
     */
    fun seekTo(positionMs: Int) {
        player?.seekTo(positionMs)
        currentPosition.value = positionMs
    }

    fun startTimelineTracking() {
        // The player is paused directly, so the state reads tracking rather than PAUSED.
        player?.pause()
        playbackStateFlow.value = PlaybackState.USER_TRACKING_TIMELINE
    }

    fun stopTimelineTracking() {
        // Dragging ends paused; nothing resumes here.
        playbackStateFlow.value = PlaybackState.PAUSED
    }

    fun toggleMute() {
        // Any positive volume mutes; a muted video comes back at 1, so 0.4 becomes 0 and then 1,
        // not 0.4.
        setVideoVolume(if (getVideoVolume() > 0f) 0f else 1f)
    }

    /** The video's own volume, as the player plays it and the export mixes it (the history's videoVolume). */
    fun getVideoVolume(): Float = editorHistory.videoVolume

    /**
     * Only music effects of the given type count, each as its uri and title.
     */
    fun getMusicTracks(type: MusicEffectType): List<MusicTrack> = selectionState.effectItems
        .filterIsInstance<EditorMusicEffect>()
        .filter { it.type == type }
        .map { MusicTrack(it.sourceUri, it.sourceTitle) }

    fun openAudioEditor(ranges: VideoRangeList, pendingChanges: Boolean, open: (Boolean, MusicEditorParams) -> Unit) {
        pausePlayback()
        // The editor opens in its no-changes state only when there are no pending changes.
        open(!pendingChanges, MusicEditorParams(ranges, musicEffectsController.getMusicEffects()))
    }

    /**
     * One line per config value, in the order below.
     */
    val overlayConfig: String
        get() = with(editorConfig) {
            "minDurationMs: $minDurationMs\nmaxDurationMs: $maxDurationMs\nsupportsMusicMixer: $supportsMusicMixer\n" +
                "supportsColorEffects: $supportsColorEffects\nsupportsTextOnVideo: $supportsTextOnVideo\n" +
                "supportsInteractions: $supportsInteractions\nsupportsBlurEffects: $supportsBlurEffects"
        }

    fun setVideoVolume(volume: Float) {
        // The history keeps the volume for export and the session, and the player takes it at
        // once.
        editorHistory.videoVolume = volume
        player?.setVolume(volume)
    }

    /** Hands the export what the editor holds and the cover taken (PlayerHolder), then tells the screen to start it. */
    fun startExport(ranges: List<VideoRecordRange>) {
        // Playback stops before the export parameters are taken.
        pausePlayback()
        val aspectRatio = editorSession.getAspectSettings()?.aspectRatio ?: aspectRatioProvider.provide()
        val size = mediaSizeResolver.resolveSize(mediaResolutionProvider.recordResolution, aspectRatio)
        // Like holdCoverSource, but the history's music list is copied with toList and the preview
        // resolution is passed where the cover source passes null.
        playerHolder.player = ExportParams2(
            playerHolder.player?.sourceUri ?: Uri.EMPTY, VideoRangeList(ranges), editorHistory.stacks.copy(), editorHistory.effectItems.toList(),
            getVideoVolume(), size, aspectRatio, mediaResolutionProvider.previewResolution
        )
        // The event tells the screen to start the export.
        editorEvent.value = Event(Unit)
    }

    fun discardChanges() {
        clearCurrentSession()
    }

    fun saveChanges(saveDraft: Boolean) {
        viewModelScope.launch {
            // Observers see Saving before the write and Saved and Done after it, including the
            // draft copy.
            saveState.emit(SaveState.Saving)
            serializeAllEffects()
            if (saveDraft) {
                // The draft copy is added only after the session file has been written.
                draftManager.addDraft(draftManager.copy())
            }
            saveState.emit(SaveState.Saved)
            saveState.emit(SaveState.Done)
        }
    }

    fun onSaveCompleted() {
        viewModelScope.launch { DraftSavingNotifyCoroutine(this@EditorViewModel).run(this) }
    }

    fun finishEditing() {
        // The coroutine object is invoked, not run, with false as its flag.
        viewModelScope.launch { CloseDraftCoroutine(this@EditorViewModel, false)() }
    }

    /** Takes back every effect applied in the open mode. */
    fun clearEffects() {
        // Each pass undoes one effect, so the loop ends when the mode's history has nothing left
        // to undo.
        while (actionHistory?.canUndo() == true) cancelEffectsChanges()
        effectsApplied.value = false
    }

    fun loadEffects(mode: Int) {
        // The colour checked now is what the colour panel's Reset later goes back to.
        selectedMask = checkedColor()
        // Each mode undoes only the effects of its own kind: visual 1, speed 3, mask 4.
        actionHistory = when (mode) {
            // Any other mode, such as the colour panel, gets no action history, so Undo and
            // clearEffects do nothing there.
            2001 -> EffectHistory(editorHistory.visualEffects, 1)
            2002 -> EffectHistory(editorHistory.speedEffects, 3)
            1001 -> EffectHistory(editorHistory.maskEffects, 4)
            else -> null
        }
        // The strip and Undo show this mode's effects in the history (a restored session's too):
        // after each of them, the bars up to it in their tiles' colours.
        val total = durationHelper.getTotalDuration().toFloat()
        val bars = ArrayList<TimeLineEntryPosition>()
        // Each stack entry is a copy of all bars so far: the first holds one bar, the second two,
        // and so on, so popping one entry shows the strip before that effect.
        effectsHistory.value = actionHistory?.currentEffects.orEmpty().mapTo(Stack()) {
            bars += TimeLineEntryPosition(it.startTotal / total, it.endTotal / total, stripColor(it.drawable))
            bars.mapTo(ArrayList()) { bar -> bar.copy() }
        }
        // Undo is offered only if the mode already has effects to take back.
        effectsApplied.value = actionHistory?.canUndo() == true
        viewModelScope.launch { LoadEffectsCoroutine(this@EditorViewModel, mode).run() }
    }

    fun applyEffectsChanges(mode: Int, history: Stack<ArrayList<TimeLineEntryPosition>>) {
        // The screen's own stack replaces the one loadEffects built.
        effectsHistory.value = history
        effectsApplied.value = true
        postAppliedEffects()
        // The session is written in the background after the marks are posted.
        viewModelScope.launch { serializeAllEffects() }
    }

    /** The tools' marks after a change (a panel's Done, a colour, a restore, an AutoCut track); none while processing. */
    internal fun postAppliedEffects() {
        // Argument order follows the constructor: color, mask, text, sticker, music, blur,
        // interaction, time, captions, visual, auto-cut, showCaptions.
        if (!processingFlag.get()) _uiState.postValue(AppliedEffectsState(draft.isEffectsEnabled(), draft.isMasksEnabled(), draft.isTextEnabled(), draft.isStickersEnabled(),
            audioTracks.isNotEmpty() || draft.hasAnimation(), draft.isBlurEnabled(), draft.isVoiceOverEnabled(), hasTimedEffects(), draft.isCaptionsEnabled(),
            draft.isTransitionsEnabled() && !hasActiveSession, hasActiveSession, isCaptionsAvailable()))
    }

    /** The colour its tile gives [drawable]'s bar on the strip (a mask's from its name, the others' their resource). */
    private fun stripColor(drawable: EffectDrawable): Int =
        arEffectHandler.effectItems.value?.find { it.uri == (drawable as? MaskEffect)?.uri }?.color
            ?: ContextCompat.getColor(context, (editorEffects.visual + editorEffects.time).find { it.clazz.isInstance(drawable) }?.colorRes?.takeIf { it != 0 } ?: R.color.effect_default_color)

    /** Takes back every effect pressed, undone or cleared since the open panel opened (it closes unconfirmed). */
    fun discardEffectsChanges() {
        // Actions are built from the panel's history; with no history open, the list is empty and
        // nothing changes.
        val actions = actionHistory?.buildActions().orEmpty()
        // Effects with an action of type 10 are removed from the shared history.
        actions.filter { it.type == 10 }.forEach { editorHistory.removeEffect(it.effect.uuid) }
        // Current effects with an action of type 11 are applied to the history again.
        editorHistory.applyEffects(actionHistory?.currentEffects.orEmpty().filter { effect -> actions.any { it.type == 11 && it.effect.uuid == effect.uuid } })
    }

    /** Undoes the last effect applied in the open mode. */
    fun cancelEffectsChanges() {
        // Only the open mode's history is undone, and only its uuid leaves the shared history.
        actionHistory?.undoEffect()?.let { editorHistory.removeEffect(it.uuid) }
        effectsApplied.value = actionHistory?.canUndo() == true
    }

    /** A tap on the checked entry checks the default one instead, as the camera's colours toggle. */
    fun setCheckedEffect(effect: CheckableArEffect) {
        // A tap on an entry with an empty name also checks the default.
        val checked = if (effect.isChecked || effect.effect.name.isEmpty()) arEffectHandler.defaultEffect else effect.effect
        // Every entry is rebuilt, and only the one equal to the chosen effect is checked.
        colorEffects.value = colorEffects.value.orEmpty().map { CheckableArEffect(it.effect, it.effect == checked, false) }
    }

    /**
     * Once both the list and the selected name are known, publishes the list with the entry of that
     * name checked.
     */
    internal fun initMusicTracks(
        effectsRef: Ref.ObjectRef<List<CheckableArEffect>?>,
        nameRef: Ref.ObjectRef<String?>,
        liveData: MutableLiveData<List<CheckableArEffect>>
    ) {
        // Returns until both the list and the name are known, so whichever arrives second
        // publishes.
        val effects = effectsRef.element ?: return
        val name = nameRef.element ?: return
        // A panel opened before the list took no colour: it opened with the one in effect, which the list checks.
        if (liveData.value.isNullOrEmpty()) selectedMask = effects.firstOrNull { it.effect.name == name }?.effect ?: ArEffect()
        // With no entry of that name, nothing is checked.
        liveData.value = effects.map { it.copy(isChecked = it.effect.name == name) }
    }

    /** A colour filter on the device is put over the whole video; anything else is downloaded first. */
    fun applyMaskEffect(effect: ArEffect) {
        viewModelScope.launch {
            // Only a downloaded LUT-type effect is applied at once; anything else goes through the
            // download coroutine, which runs in this same launch.
            if (effect.typeId == arEffectHandler.lutEffectTypeId && effect.isDownloaded) putLutEffectCoroutine(effect)
            else DownloadEffectCoroutine(this@EditorViewModel, effect).run(this)
        }
    }

    fun removeMaskEffect() {
        // Reading removedColorFilter takes the colour filter (the zero-type effect) off and tells the listeners.
        editorHistory.removedColorFilter
    }

    /** The effect starts at the current position and lasts until [stopEffectApplying]. */
    fun applyArEffect(effect: com.fenriro.sdk.core.effects.ArEffect) {
        // With no position reported yet, the effect starts at 0.
        val position = currentPosition.value ?: 0
        val start = durationHelper.getTimeBundleFromTotalPosition(position)
        // A t_2 effect becomes a speed effect, and any other is cast to x_2 and becomes a visual
        // one.
        val timedEffect = if (effect is t_2) SpeedTimedEffect(effect, start, position) else VisualTimedEffect(effect as x_2, start, position)
        editorHistory.addEffect(timedEffect)
        // Recording it in the mode's history is what lets Undo take it back.
        actionHistory?.recordEffect(effect, effect.type)
        applyingEffect = timedEffect
        // Setting the uuid makes canApplyEffect false until stopEffectApplying.
        setCurrentUuid(ParcelUuid(effect.uuid))
        player?.play()
        // Playing along with an effect still counts as playing for the AutoCut track marks.
        playbackStateFlow.value = PlaybackState.PLAYING_ALONG_WITH_EFFECT
    }

    /** A tile not on the device yet is downloaded; otherwise the tap takes back the last effect. */
    fun removeCheckableEffect(effect: EffectItem) {
        if (effect.j()) cancelEffectsChanges() else viewModelScope.launch { arEffectHandler.downloadEffect(effect.id, viewModelScope) }
    }

    fun stopEffectApplying() {
        // The end is set at the position reached, and the history replaces its entry with this one
        // so that the player sees the closed range.
        applyingEffect?.let {
            val position = currentPosition.value ?: 0
            it.setEnd(durationHelper.getTimeBundleFromTotalPosition(position), position)
            editorHistory.replaceEffect(it)
        }
        // Cleared even when nothing was applying, so every stop leaves a consistent state.
        applyingEffect = null
        effectsApplied.value = actionHistory?.canUndo() == true
        setCurrentUuid(null)
        // Playback goes on after the effect ends; it is not paused.
        playbackStateFlow.value = PlaybackState.PLAYING
    }

    fun setCurrentUuid(uuid: ParcelUuid?) {
        applyingEffectId.value = uuid
    }

    fun releaseEffect(uuid: ParcelUuid) {
        // Only the matching uuid is cleared, so a late release cannot clear a newer selection.
        if (applyingEffectId.value == uuid) {
            applyingEffectId.postValue(null)
        }
    }

    fun removeFailedEffect(effectId: ParcelUuid) {
        // The selection is released first, then the last effect recorded in the mode is undone.
        releaseEffect(effectId)
        cancelEffectsChanges()
    }

    fun onEffectSelected(uuid: ParcelUuid) {
        // postValue lets this be called from any thread.
        applyingEffectId.postValue(uuid)
    }

    fun selectFenneNor(effect: FenneNor) {
        pausePlayback()
    }

    private fun saveFenneNor(effect: FenneNor) {
        // Each save runs in its own coroutine and writes this one effect.
        viewModelScope.launch { SerializeEffectCoroutine(this@EditorViewModel, effect)() }
    }

    /** A new or edited text (FenneNor equals by uuid, so an edited one replaces the old). */
    fun addTextEffect(effect: FenneNor.TextEffect) {
        // Because effects are equal by uuid, removing before adding replaces the old value with
        // the new one.
        objectEffects.value = objectEffects.value.orEmpty() - effect + effect
        saveFenneNor(effect)
        // The old drawable of the same uuid is replaced, so an edited text is not drawn twice.
        putObjectEffect(effect) { EffectRegistry.createBitmapEffect(effect.uuid.uuid, effect.bitmap, it) }
    }

    /** A new text drawn by the text editor, at [progressMs] (the scale the editor gives it). */
    fun updateTextEffect(bitmap: Bitmap, appearanceParams: TextOnVideoAppearanceParams, progressMs: Float) {
        // The new text takes its place and row from newObjectTiming.
        val (startMs, durationMs, row) = newObjectTiming()
        addTextEffect(
            FenneNor.TextEffect(
                ParcelUuid(UUID.randomUUID()), startMs, durationMs, row, centredOnBoard(bitmap.width, bitmap.height, progressMs),
                System.currentTimeMillis(), appearanceParams, bitmap
            )
        )
        // Thumbnails are requested again once the text has been added.
        refreshThumbnails()
    }

    /**
     * A new text or sticker starts at the current position and lasts the timeline's default
     * duration (at most to the end of the video), on the first row free over that time.
     */
    private fun newObjectTiming(): Triple<Long, Long, Int> {
        val startMs = (currentPosition.value ?: 0).toLong()
        // With 10000 ms of video and a position of 9000, 1000 ms remain.
        val remainingMs = (duration.value ?: 0) - startMs
        val defaultMs = TimelineSettings().defaultDurationMs()
        // Continuing that example with a default of 3000, the duration is 1000; at the very end,
        // with 0 or less remaining, the full default is used.
        val durationMs = if (remainingMs > 0) defaultMs.coerceAtMost(remainingMs) else defaultMs
        // Rows are tried from 0 upward; if row 0 holds an effect from 1000 to 4000 and the new one
        // covers 2000 to 5000, they overlap and row 1 is taken.
        val row = generateSequence(0) { it + 1 }.first { row ->
            objectEffects.value.orEmpty().none {
                it.timelineIndex == row && it.startOnTimelineMs < startMs + durationMs && startMs < it.startOnTimelineMs + it.effectDurationMs
            }
        }
        return Triple(startMs, durationMs, row)
    }

    /**
     * A 400x200 bitmap on a 1080x1920 board lands at x 340 and y 860, unrotated.
     */
    private fun centredOnBoard(width: Int, height: Int, scale: Float) = FenneNorCoordinatesParams(
        (previewSize.width - width) / 2f, (previewSize.height - height) / 2f, width.toFloat(), height.toFloat(), scale, 0f
    )

    /** Puts the drawable of [effect] in the history, in place of an older one of the same uuid. */
    private fun putObjectEffect(effect: FenneNor, createDrawable: (n_2) -> x_2) {
        // Removing first means a re-put never leaves two drawables for one uuid.
        editorHistory.removeEffect(effect.uuid.uuid)
        editorHistory.addEffect(timedObjectEffect(effect, createDrawable))
    }

    fun updateFenneNor(effect: FenneNor, coordinatesParams: FenneNorCoordinatesParams, save: Boolean) {
        // Each kind is copied with only its coordinates changed.
        val updated = when (effect) {
            is FenneNor.TextEffect -> effect.copy(coordinates = coordinatesParams)
            is FenneNor.StickerEffect -> effect.copy(coordinates = coordinatesParams)
            is FenneNor.InteractionEffect -> effect.copy(coordinates = coordinatesParams)
            is FenneNor.BlurEffect -> effect.copy(coordinates = coordinatesParams)
        }
        // The old value is swapped for the updated one (equal by uuid) so the board redraws it.
        objectEffects.value = objectEffects.value.orEmpty() - effect + updated
        // The preview and the export draw it where it now stands.
        ((editorHistory.findEffect(effect.uuid.uuid)?.drawable as? x_2)?.renderParamsProvider as? n_2)?.let { quad ->
            coordinatesParams.run { quad.setTransformedQuad(x, y, width, height, scale, rotation, transformMatrix) }
        }
        // Without save, only the board and the drawable move; the session file keeps the old place
        // until a later save.
        if (save) {
            saveFenneNor(updated)
        }
    }

    fun removeFenneNor(effect: FenneNor, save: Boolean) {
        // The effect leaves the board and the history before the captions check below.
        objectEffects.value = objectEffects.value.orEmpty() - effect
        editorHistory.removeEffect(effect.uuid.uuid)
        // With the last caption gone, the session no longer holds captions (their language marked them).
        if (FenneNorFilter.matches(effect) && objectEffects.value.orEmpty().none(FenneNorFilter::matches)) storage.setFrameSink(null)
        // The tool marks are refreshed whether or not the change is saved.
        postAppliedEffects()
        if (save) {
            // The stored object effects lose it first, so that their count matches the editor's again.
            val file = storage.file
            // The stored list without this uuid is written back directly, before the full rewrite.
            SessionJsonSerializer.writeObjectEffects(file, SessionJsonSerializer.readEditorEffects(file).objectEffects.filter { it.uuid != effect.uuid })
            soundSettings?.execute()
            // The full rewrite then runs in the background, after execute has taken in the
            // shortened list.
            viewModelScope.launch { serializeAllEffects() }
        }
    }

    /** An interaction of the kind picked, as its view draws it, on the board (the session keeps none). */
    fun addInteractionEffect(bitmap: Bitmap) {
        val (startMs, durationMs, row) = newObjectTiming()
        // The interaction starts at the current position on the first free row, unscaled and
        // centred.
        val effect = FenneNor.InteractionEffect(
            ParcelUuid(UUID.randomUUID()), startMs, durationMs, row, centredOnBoard(bitmap.width, bitmap.height, 1f),
            System.currentTimeMillis(), bitmap
        )
        objectEffects.value = objectEffects.value.orEmpty() + effect
        // Its drawable is a still effect over the interaction's bitmap.
        putObjectEffect(effect) { EffectRegistry.createStillEffect(effect.uuid.uuid, bitmap, it) }
    }

    /** A sticker picked in the stickers sheet: its GIF written to the session, centred on the board. */
    internal fun applyStickerParams(params: StickerEffectParams) {
        // If the buffer cannot be written, nothing is added.
        val uri = editorSession.writeBuffer(params.id, params.stickerBuffer) ?: return
        val (startMs, durationMs, row) = newObjectTiming()
        val effect = FenneNor.StickerEffect(
            ParcelUuid(UUID.randomUUID()), startMs, durationMs, row, centredOnBoard(params.width, params.height, 1f),
            System.currentTimeMillis(), uri, false, params.title, params.hiResUrl
        )
        objectEffects.value = objectEffects.value.orEmpty() + effect
        saveFenneNor(effect)
        putObjectEffect(effect) { EffectRegistry.createUriEffect(effect.uuid.uuid, uri, it) }
        // The hi-res GIF is loaded on the io dispatcher while the low-res sticker is already
        // shown.
        viewModelScope.launch(CoroutineDispatchers.io) { loadHiResGif(uri, params.title, effect.uuid) }
        refreshThumbnails()
    }

    /** Thumbs of every range in turn, as many as fit the strip, over the whole video. */
    fun loadThumbs(params: ThumbnailsView.ThumbParams, ranges: List<VideoRecordRange>) {
        // A strip not measured yet has no thumb size to ask for.
        if (params.imageWidth <= 0) return
        // numPerScreen is rounded up, so 7.3 thumbs per screen asks for 8; the length is the sum
        // of every range's play length.
        val options = e_2.b_2(params.imageWidth, params.imageHeight, ceil(params.numPerScreen).toInt(), ranges.sumOf { it.playLengthMs })
        // Each range becomes an item with its media id, uri, play window and rotation.
        thumbRequest = e_2(options, ranges.map { e_2.a_2(it.mediaId, it.sourceUri, LongRange(it.playFromMs, it.playToMs), it.rotation) })
        loadThumbnails()
    }

    fun loadThumbnails() {
        // Without a stored request there is nothing to load.
        val request = thumbRequest ?: return
        thumbCollectorRegistry.getThumbCollector("EditorViewModel", h_2(thumbsObserver)).apply {
            O(request)
            K()
        }
    }

    fun refreshThumbnails() {
        loadThumbnails()
    }

    /**
     * Each range is clamped by the session; the list keeps its order and length.
     */
    fun prepareVideoRanges(ranges: List<VideoRecordRange>): List<VideoRecordRange> = ranges.map(editorSession::clampRange)

    fun selectTrack(trackIndex: Int) {
        seekTo(0)
    }

    fun selectAutoCutTrack(track: Track) {
        setAutoCutRunning(true)
        // The download runs in viewModelScope, and its result comes back through the repository's
        // flows collected in init.
        autoCutRepository.downloadTrack(viewModelScope, track.autoCutTrack.id, track.autoCutTrack.trackUrl)
    }

    fun prepareCaptions(list: List<CaptionsData>) {
        // The coroutine gets the captions list and runs in the launched scope.
        viewModelScope.launch { PrepareCaptionsCoroutine(this@EditorViewModel, list).run(this) }
    }

    fun addMusicEffect(effect: VideoRangeList) {
        // The ranges are handed to the session as they are.
        editorSession.applyRanges(effect.data)
    }

    override fun onCleared() {
        // The caption audio files are matched before the scope is cancelled.
        clearPreviousCaptionsAudioAsync()
        super.onCleared()
    }


    /**
     * Removes itself on the first change, so it sees exactly one value.
     */
    class OneShotObserver(private val liveData: LiveData<Any?>) : Observer<Any?> {
        override fun onChanged(value: Any?) {
            liveData.removeObserver(this)
        }
    }

    inner class AutoCutEffectsMediator : MediatorLiveData<Event<Unit>?>() {
        /**
         * Turns true on the mask list's first emission and stays true.
         */
        private var ready = false
        /**
         * The stored effects waiting to be applied; null when none wait.
         */
        private var effects: List<SerializableEffectParams>? = null

        /**
         * Effects (the stored masks) are applied only once both the mask list has emitted and
         * setEffects has been called, in either order; a stored list is applied once.
         */
        private fun applyEffects() {
            val params = effects
            if (!ready || params == null) {
                return
            }
            // Cleared before building, so a later emission of the mask list does not apply the
            // same list again.
            this.effects = null
            val effects = ArrayList<TimedEffect<*>>()
            for (effectParams in params) {
                // Stored effects that createTimedEffect cannot rebuild are skipped.
                val effect = createTimedEffect(effectParams as SerializableTimedEffectParams)
                if (effect != null) {
                    effects.add(effect)
                }
            }
            for (effect in effects) {
                // Recording them lets the panel's Undo take restored effects back too.
                actionHistory?.recordEffect(effect.drawable, effect.drawable.type)
            }
            selectionState.applyEffects(effects)
            // The event tells observers that the stored effects are now in the history.
            value = Event(Unit)
        }

        fun setEffects(effects: List<SerializableEffectParams>) {
            this.effects = effects
            applyEffects()
        }

        init {
            // Any emission of the mask list, even an empty one, marks this as ready.
            addSource(arEffectHandler.effectItems) {
                ready = true
                applyEffects()
            }
        }
    }

    private suspend fun loadTextFonts() {
        // The items are read on the io dispatcher and published back on the view model's scope.
        val fonts = withContext(CoroutineDispatchers.io) {
            mediaRepository.items
        }
        musicSources.value = fonts
    }

    internal suspend fun restoreEffectsDelay() {
        // Waits 100 ms before marking the stage finished.
        delay(100)
        stateFlow.value = EditorMode.FinishedStage
    }

    private fun mapAutoCutMusicState(
        musicState: AutoCutMusicState,
        playbackState: PlaybackState
    ): AutoCutMusicState {
        if (musicState is AutoCutMusicState.Success) {
            val oldValues = musicState.listOfTracks
            val listOfTracks = oldValues.map {
                val isPlaying = when (playbackState) {
                    // Only these two states count as playing; paused and timeline tracking do not.
                    PlaybackState.PLAYING_ALONG_WITH_EFFECT, PlaybackState.PLAYING -> true
                    else -> false
                }
                // A track shows as playing only if it is also downloaded, so during playback a
                // not-yet-downloaded track stays unmarked.
                Track(it.downloadState, isPlaying and (it.downloadState is DownloadState.Downloaded), it.autoCutTrack)
            }

            return AutoCutMusicState.Success(listOfTracks)
        }
        // Loading and Empty pass through unchanged.
        return musicState
    }

    private fun resumeAfterAutoCut() {
        resumePlayback()
    }

    private fun clearCurrentSession() {
        // Volumes are reset before anything else is cleared.
        selectionState.resetVolumes()

        setAutoCutRunning(false)

        // The layout is reset only when there were neither speed effects nor object effects.
        if (isEditorEmpty()) {
            resetLayout()
        }

        // The history is cleared and the player released only when the stacks hold something.
        if (!selectionState.stacks.isEmpty()) {
            selectionState.clear()
            release()
        }

        // Camera tracks are collected before the music list is emptied, so they are the only music
        // that remains.
        val cameraEffects = selectionState.effectItems
            .filterIsInstance<EditorMusicEffect>()
            .filter { it.type == MusicEffectType.CAMERA_TRACK }

        if (!isSaveEnabled()) {
            // With drafts disabled, the session cache is cleared as well.
            storage.clearCache()
        }

        selectionState.effectItems = emptyList()
        selectionState.effectItems = cameraEffects
    }

    private suspend fun serializeAllEffects(callback: () -> Unit = {}) {
        val file = storage.file
        SessionJsonSerializer.writeEditorEffects(file) {
            val music = EffectParamsMapper.toMusicEffectParams(selectionState.effectItems)
            val lastObjectEffects = objectEffects.value
            // Compares the stored object effects' count with the board's; a board never set
            // compares as null.
            val objectEffects = if (soundSettings?.state?.stateFlow?.value?.objectEffects?.size != lastObjectEffects?.size) {
                // Counts differ: keep the stored object effects
                soundSettings?.state?.stateFlow?.value?.objectEffects ?: emptyList()
            } else {
                // With equal counts, the board's effects are converted against the session storage
                // and written.
                EffectParamsMapper.toFenneNorParams(lastObjectEffects ?: emptySet(), storage)
            }
            // Visual and speed effects are written together as one list; AutoCut's effects are
            // written separately.
            val filter = EffectParamsMapper.toTimedEffectParams(selectionState.stacks.visualStack + selectionState.stacks.speedStack)
            val autoCutEffectsParams = SerializableAutoCutEffectsParams(
                EffectParamsMapper.toTimedEffectParams(selectionState.stacks.autocutStack)
            )
            SessionJsonSerializer.SerializedEditorEffects(
                EditorColor(colorEffects.value?.firstOrNull { it.isChecked }?.effect?.name.orEmpty()),
                selectionState.videoVolume,
                selectionState.additionalVolume,
                music,
                objectEffects,
                filter,
                autoCutEffectsParams
            )
        }
        // The stored object effects mirror the session again.
        soundSettings?.execute()

        // The callback runs on the default dispatcher, after the write and execute.
        withContext(CoroutineDispatchers.default) {
            callback()
        }
    }

    private fun clearPreviousCaptionsAudioAsync() {
        Log.d("EditorViewModel", "Clear previous captions audio files")

        storage.filterFiles({ file ->
            val name = file.name
            // Only files whose names start with caption_ and end with m4a are matched.
            name.endsWith("m4a") && name.startsWith("caption_")
        })
    }

}
