/*
 * Edits the text, sticker and blur effects of a session and builds captions for the video. prepare
 * reads the saved effects off the main thread, keeps them as a backup and loads them into the
 * timeline base. It also fetches missing sticker sources and registers blur effects. Captions are
 * made by the processor, upload first and then transcription. Three collectors started at
 * construction move captionsState from Waiting through Progress to Editing, or back to Start, and
 * keep the received captions in captionsListFlow and captionsData. Each caption becomes a text
 * effect drawn to a bitmap in the current style, and a style or text change re-renders it in its
 * own coroutine and replaces it by uuid. setInitEffectData must run before prepare's restore to
 * select an effect on open.
 */
package app.fennenor

import android.content.Context
import android.graphics.Matrix
import android.graphics.Paint
import android.text.TextPaint
import android.net.Uri
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import app.alert.DialogHost
import app.captions.CaptionEffectParams
import app.captions.model.LanguageItem
import app.captions.model.PickerItem
import app.captions2.CaptionsData
import app.captions2.CaptionsState
import app.captions2.Language
import app.captions3.CaptionsProcessor
import app.captions3.EffectFinder
import app.draft2.CheckableData
import app.draft2.ConnectionMonitor
import app.draft2.ConnectionState
import app.draft2.DurationFormatter2
import app.draft2.isConnected
import app.editor.R.dimen as DimenRes
import app.editor2.DurationHelper
import app.editor2.setTransformedQuad
import app.editor3.AspectRatioProvider as EditorAspectRatioProvider
import app.editor3.EditorHistory
import app.editor3.ThumbCollectorRegistry
import app.editor4.Alignment
import app.editor4.ColorProvider
import app.editor4.ItemsProvider
import app.editor5.FenneNorTimelineBase
import app.editorevent.EditorEvent
import app.editorstate.SegmentState
import app.effect.MaskFactory
import app.effects.media.AspectRatioProvider
import app.effects.media.VibrationPlayer
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.json.EditorConfig
import app.json.EditorSession
import app.json.PlayerError
import app.json.SessionJsonSerializer
import app.mask.ImageUtils
import app.json.StickerLoader
import app.model.CaptionsState as CaptionsSheetState
import app.model.CaptionsStyle
import app.player.PlayerScaleType
import app.player.VideoPlayerProvider
import app.session.Session
import app.textoverlay.TextOnVideoAppearanceParams
import app.textoverlay.TextOnVideoTypeface
import app.timeline.TimelineDataSource
import app.timeline.TimelineSettings
import app.ui.Event
import com.fenriro.sdk.core.effects.n_2
import com.fenriro.sdk.ve.thumbs.b_2
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import effect.timeline.VisualTimedEffect
import effects.EffectRegistry
import graphics.TextBitmapRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Most collaborators go straight to the timeline base; the ones kept as properties serve captions,
 * stickers, fonts, colours, dialogs and connection state here.
 */
class FenneNorEditorViewModel(
    context: Context,
    playerProvider: VideoPlayerProvider,
    maskFactory: MaskFactory,
    editorHistory: EditorHistory,
    mediaSizeResolver: MediaSizeResolver,
    vibrationPlayer: VibrationPlayer,
    durationFormatter: DurationFormatter2,
    editorSession: EditorSession,
    mediaResolutionProvider: MediaResolutionProvider,
    scaleType: PlayerScaleType,
    displayRatioProvider: AspectRatioProvider,
    adjustRatioProvider: EditorAspectRatioProvider,
    private val fileConfig: EditorConfig,
    private val sliderSource: TimelineDataSource,
    private val durationConfig: TimelineSettings,
    private val stickerLoader: StickerLoader,
    private val dialogHost: DialogHost,
    thumbCollectorRegistry: ThumbCollectorRegistry,
    private val colorProvider: ColorProvider,
    private val maskSource: ItemsProvider,
    private val captionsProcessor: CaptionsProcessor,
    private val effectFinder: EffectFinder,
    private val connectionMonitor: ConnectionMonitor
) : FenneNorTimelineBase(
    context,
    playerProvider,
    maskFactory,
    editorHistory,
    editorSession,
    mediaSizeResolver,
    vibrationPlayer,
    durationFormatter,
    mediaResolutionProvider,
    scaleType,
    displayRatioProvider,
    adjustRatioProvider,
    thumbCollectorRegistry
) {

    /**
     * Alias of the captions processor; the nested coroutine classes reach the processor through
     * it.
     */
    private val editorRepository: CaptionsProcessor get() = captionsProcessor
    /**
     * One-shot editor events; the only event posted here is NoEffects, after a restore that finds
     * nothing and has no effect to open on.
     */
    val effectEvents = MutableLiveData<Event<EditorEvent>>()
    /**
     * The captions sheet panel; it starts at Start and is moved by the panel actions below and by
     * the progress and status collectors.
     */
    val captionsState = MutableLiveData<CaptionsSheetState>(CaptionsSheetState.Start)
    /**
     * Last status received from the processor, written on every status update.
     */
    private var captionsStatus: CaptionsState = CaptionsState.Unknown
    private var captionsPreviewScroller = false
    /**
     * Preview rows of the latest successful result; each arrives unchecked and
     * updatePreviewPosition checks at most one.
     */
    private val captionsListFlow = MutableStateFlow<List<CheckableData<CaptionsData>>>(emptyList())
    /**
     * Raw captions of the latest Success; addCaption turns them into effects and
     * removeSelectedCaption chooses its panel from whether any exist.
     */
    private var captionsData: List<CaptionsData> = emptyList()
    private var isCaptionsInitialized = false
    /**
     * A null LiveData value counts as not added.
     */
    private val captionsAdded get() = captionsAddedLiveData.value == true
    /**
     * The effects as restored from the session file, set in restoreEffectsCoroutine;
     * discardCaptions restores its captions and isEffectRemovable protects every entry.
     */
    private var effectsBackup: List<FenneNor> = emptyList()
    private var captionsList: List<FenneNor.TextEffect> = emptyList()
    private val fontsData = MutableLiveData<List<TextOnVideoTypeface>>()
    /**
     * Re-read from the provider on each access; a style's typeface number indexes into this list.
     */
    private val fonts: List<TextOnVideoTypeface> get() = maskSource.items
    private val segmentData = MutableLiveData<SegmentState>()
    private val colorsData = MutableLiveData<List<Int>>()
    private val appContext = context
    private val durationHelper = DurationHelper()
    private val transformMatrix = Matrix()
    /**
     * Holds a null uuid until setInitEffectData runs, so by default no effect is selected after
     * restore.
     */
    private var initEffectData = InitEffectData(null)
    private val captionsSegmentsData = MutableLiveData<List<CheckableData<PickerItem>>>()
    /**
     * The caption being edited, or null when there is none; it drives the checked row and the
     * playable segment.
     */
    private var editingCaptionId: UUID? = null

    /**
     * Recomputed from the current effects on every access, so it follows replacements and
     * deletions. Its order is the order the segment indexes and picker rows use.
     */
    private val captionEffects: List<FenneNor.TextEffect> get() = filterCaptionEffects(effects)

    private var captionsMode = false
    private var captionsStarted = false
    private var captionsStyle: CaptionsStyle? = null
    private var captionsStyleBackup: CaptionsStyle? = null
    /**
     * The language stored by the session helper, or the first Language value when none is stored.
     */
    private val captionsLanguage: Language
        get() = sessionHelper.getFrameSink() ?: Language.values().first()
    val captionsDialogEvents = MutableLiveData<Event<Unit>>()
    /**
     * Starts from the stored language; selectLanguage republishes it.
     */
    val captionsLanguageLiveData = MutableLiveData(CaptionsLanguage(captionsLanguage))
    /**
     * One entry per Language, flagged where it equals the current language.
     */
    val captionsListLiveData = MutableLiveData(languageItems())
    /**
     * Collected only while observed; the StateFlow skips values equal to the current list.
     */
    val captionsSourceLiveData: LiveData<List<CheckableData<CaptionsData>>> = captionsListFlow.asLiveData()
    val captionsAvailableLiveData: LiveData<Boolean> = captionsSourceLiveData.map { it.isNotEmpty() }
    val captionsPlayerLiveData: LiveData<Boolean> get() = getPlayingLive()
    val captionsStyleLiveData = MutableLiveData<CaptionsStyle?>()
    val fontsLiveData: LiveData<List<TextOnVideoTypeface>> get() = fontsData
    /**
     * The extra buffer slot lets tryEmit in discardCaptions succeed while a collector is busy;
     * with no collector the request is dropped, since nothing is replayed.
     */
    val captionsStateFlow = MutableSharedFlow<CaptionsSheetClose>(extraBufferCapacity = 1)

    /** The language [text] the captions switch shows. */
    inner class CaptionsLanguage(val language: Language) {
        // Resolved once, when the wrapper is built, from the language's string resource.
        val text: String = appContext.getString(language.resId)
    }

    /** Asks the sheet to close; [isVisible] tells whether captions stay on the video. */
    class CaptionsSheetClose(private val visible: Boolean) {
        fun isVisible(): Boolean = visible
    }

    /**
     * Reads captionsLanguage for each entry, so the session helper must already hold the new
     * language when this runs.
     */
    private fun languageItems(): List<LanguageItem> =
        Language.values().map { LanguageItem(it, it == captionsLanguage) }

    fun getDialogHost(): DialogHost = dialogHost

    fun setCaptionsState(state: CaptionsSheetState) {
        captionsState.value = state
    }

    fun setCaptionsMode(enabled: Boolean) {
        captionsMode = enabled
    }

    fun isCaptionsMode(): Boolean = captionsMode

    /**
     * The language is stored first because both published values read it back through
     * captionsLanguage.
     */
    fun selectLanguage(language: Language) {
        sessionHelper.setFrameSink(language)
        captionsLanguageLiveData.value = CaptionsLanguage(language)
        captionsListLiveData.value = languageItems()
    }

    /** Leaves the language list for the captions, or the start panel when there are none. */
    fun removeSelectedCaption() {
        // Non-empty captions from the last Success go back to Editing; with none the sheet returns
        // to Start.
        captionsState.value = if (captionsData.isEmpty()) CaptionsSheetState.Start else CaptionsSheetState.Editing
    }

    /** Starts making captions of the video in the chosen language. */
    fun applyChanges() {
        // Without video ranges nothing is uploaded: the dialog event fires and the sheet state
        // stays as it was.
        if (videoRanges.isEmpty()) {
            captionsDialogEvents.value = Event(Unit)
            return
        }
        // Waiting is set before the upload so the first progress value passes the progress
        // collector's filter.
        captionsState.value = CaptionsSheetState.Waiting
        captionsStarted = true
        // Both calls run on viewModelScope, which is cancelled when the view model is cleared.
        editorRepository.upload(viewModelScope, captionsLanguage, videoRanges)
        editorRepository.requestTranscribe(viewModelScope)
    }

    fun stopCaptions() {
        // The processor is stopped only for a run started by applyChanges; the player is paused in
        // every case.
        if (captionsStarted) {
            captionsStarted = false
            editorRepository.stop()
        }
        setPlayState(false)
    }

    /** Puts the received captions on the video once, then plays or pauses. */
    fun addCaption() {
        // The first call with received captions puts them on the video; every later call, and any
        // call with no captions, toggles playback.
        if (!captionsAdded && captionsData.isNotEmpty()) {
            setCaptionsAdded(true)
            addCaptionsEffects(captionsData)
        } else {
            togglePlayState()
        }
    }

    /** Seeks to the caption the preview list stopped on. */
    fun setCaptionsPreviewScroll(position: Int) {
        // A position outside the list does nothing; the start time is truncated to whole
        // milliseconds for the seek.
        captionsListFlow.value.getOrNull(position)?.let { seekToCaption(it.data.startTime.toInt()) }
    }

    /** Checks the caption shown first in the preview list. */
    fun updatePreviewPosition(position: Int) {
        val list = captionsListFlow.value
        // Returns when the position is out of range (null) or already checked. For example, with
        // three rows and row 1 checked, position 1 returns, while position 2 rebuilds the list
        // with only row 2 checked.
        if (list.getOrNull(position)?.checked != false) return
        captionsListFlow.value = list.mapIndexed { index, item -> CheckableData(item.data, index == position) }
    }

    /** Opens style editing on the style in use, kept to restore on close. */
    fun applyCaptionsStyle(style: CaptionsStyle) {
        // With no style in force yet, the passed style serves as both the backup and the shown
        // style.
        captionsStyleBackup = captionsStyle ?: style
        captionsStyleLiveData.value = captionsStyleBackup
    }

    fun applyCaptionsStyleToCurrent(style: CaptionsStyle) {
        // Ignored outside StyleEditing and when the style is unchanged, which avoids re-rendering
        // every caption for nothing.
        if (captionsState.value != CaptionsSheetState.StyleEditing || style == captionsStyle) return
        captionsStyle = style
        restyleCaptions()
    }

    /** Keeps [style] and leaves style editing. */
    fun updateCaptionsLanguage(style: CaptionsStyle) {
        // Clearing the backup means a later restoreCaptionsStyle falls back to the style passed to
        // it.
        captionsStyleBackup = null
        if (style != captionsStyle) {
            captionsStyle = style
            restyleCaptions()
        }
    }

    /** Drops the style edited since [applyCaptionsStyle]. */
    fun restoreCaptionsStyle(style: CaptionsStyle) {
        // Rebuilds every caption even when the restored style equals the current one.
        captionsStyle = captionsStyleBackup ?: style
        captionsStyleBackup = null
        restyleCaptions()
    }

    private fun restyleCaptions() {
        // Each caption is re-rendered in its own coroutine, and each one ends by restarting the
        // player from the current position.
        captionEffects.forEach { launchCoroutine(block = UpdateOrAddCaptionEffectCoroutine(this, it)) }
    }

    fun deleteAllCaptions() {
        // Removes every effect FenneNorFilter accepts, including captions restored from the
        // session, and not only the ones from this run.
        updateEffects(effects.filterNot(FenneNorFilter::matches))
        captionsList = emptyList()
        captionsData = emptyList()
        captionsListFlow.value = emptyList()
        setCaptionsAdded(false)
    }

    /**
     * Leaves the effects alone; discardCaptions puts the backed-up captions back before calling
     * this.
     */
    fun discardCaptionChanges() {
        stopCaptions()
        captionsStyleBackup = null
        captionsState.value = CaptionsSheetState.Start
    }

    /** Puts back the captions the editor opened with and closes the sheet. */
    fun discardCaptions() {
        // For example, opening with caption A and sticker B, then adding captions C and D, gives
        // B, A: the non-caption effects keep their order and the backed-up captions are appended
        // after them.
        updateEffects(effects.filterNot(FenneNorFilter::matches) + filterCaptionEffects(effectsBackup))
        captionsList = filterCaptionEffects(effectsBackup)
        setCaptionsAdded(false)
        discardCaptionChanges()
        // Emitted after the sheet is back at Start; visible is true when the backup held captions.
        captionsStateFlow.tryEmit(CaptionsSheetClose(captionEffects.isNotEmpty()))
    }

    fun getCaptionsSegmentsLiveData(): LiveData<List<CheckableData<PickerItem>>> {
        // Republishes on each call so a new observer gets rows that match the current effects.
        publishCaptionsSegments()
        return captionsSegmentsData
    }

    fun getPlayableSegmentLiveData(): LiveData<SegmentState> = segmentData

    /** The caption rows, the edited one checked and, while the player plays, marked playing. */
    fun publishCaptionsSegments() {
        // The play state is read once here, so the rows change only when this is called again.
        val playing = getPlayingLive().value == true
        captionsSegmentsData.value = captionEffects.map { effect ->
            val id = effect.uuid.uuid
            val data = CaptionsData(
                id,
                effect.startOnTimelineMs,
                effect.startOnTimelineMs + effect.effectDurationMs,
                effect.textParams.text
            )
            // A row is checked whenever it is the edited caption; its PickerItem flag is set only
            // if the player is also playing.
            CheckableData(PickerItem(data, playing && id == editingCaptionId), id == editingCaptionId)
        }
    }

    fun seekToEditingCaption(id: UUID) {
        // An unknown id does nothing.
        captionEffects.firstOrNull { it.uuid.uuid == id }?.let { seekToCaption(it.startOnTimelineMs.toInt()) }
    }

    fun selectCaption(id: UUID) {
        editingCaptionId = id
        publishCaptionsSegments()
    }

    fun clearEditingCaption() {
        editingCaptionId = null
        publishCaptionsSegments()
    }

    /** Done: the captions on the video, for the host to hand to the editor (its board, player and session). */
    val savedCaptions = MutableLiveData<Event<List<FenneNor.TextEffect>>>()

    fun saveCaptions() {
        // The language they were made in, the one shown by default too, marks them as captions (not texts) in the session, while there are any.
        sessionHelper.setFrameSink(captionsLanguage.takeIf { captionEffects.isNotEmpty() })
        // Wrapped in Event so an observer handles the saved list once.
        savedCaptions.value = Event(captionEffects)
    }

    fun toggleCaptionsPlayback() {
        // The rows follow once the play state lands (the picker republishes on it).
        togglePlayState()
    }

    /** Points the playable segment at the edited caption. */
    fun updateEditingCaptionPosition() {
        // Indexes into captionEffects, the same order publishCaptionsSegments uses for its rows;
        // no edited caption, or one no longer present, gives -1 and clears the segment.
        val index = captionEffects.indexOfFirst { it.uuid.uuid == editingCaptionId }
        notifySegment(if (index == -1) SegmentState.none() else SegmentState(index, false))
    }

    /** Rebuilds each caption whose text the user changed. */
    fun applyCaptionChanges(texts: Map<CaptionsData, String>) {
        // Entries are matched to effects by uuid. Entries with no matching effect, and texts equal
        // to the current one, are skipped.
        texts.forEach { (data, text) ->
            val effect = captionEffects.firstOrNull { it.uuid.uuid == data.uuid } ?: return@forEach
            if (effect.textParams.text != text) {
                // The copy keeps the timing; the coroutine then re-renders the bitmap in the
                // current style.
                launchCoroutine(
                    block = UpdateOrAddCaptionEffectCoroutine(
                        this, effect.copy(textParams = effect.textParams.copy(text = text))
                    )
                )
            }
        }
    }

    /** Nothing in this editor refuses a new effect. */
    override val session: Session? get() = null

    /** The lines the effects use, plus one for a new effect. */
    override val timelineCount: Int get() = (effects.maxOfOrNull { it.timelineIndex } ?: -1) + 2

    /**
     * A fixed key, independent of the editor's state.
     */
    override fun getTitleKey(): String = "FenneNorEditorViewModel"

    /** [uuid] is the effect the editor opens on, or null for none. */
    class InitEffectData(val uuid: ParcelUuid?)

    /**
     * The value is read when prepare's restore finishes, so it must be set before prepare.
     */
    fun setInitEffectData(uuid: ParcelUuid?) {
        initEffectData = InitEffectData(uuid)
    }

    private fun getInitEffectData(): InitEffectData = initEffectData

    /**
     * Publishes the colour list to colorsData; the status coroutine calls it once before
     * collecting.
     */
    private fun setCaptionsBackup(colors: List<Int>) {
        colorsData.value = colors
    }

    /**
     * Every effect list change in this class goes through the base's setEffectListInternal here.
     */
    private fun updateEffects(effects: List<FenneNor>) {
        setEffectListInternal(effects)
    }

    private fun restartVideoPlayer() {
        // Seeks to the last known position, or 0 when none is known, and plays at once.
        setVideoPosition(getPositionLive().value ?: 0, play = true, now = true)
    }

    private fun createCaptionEffect(data: CaptionsData): FenneNor.TextEffect =
        buildCaptionEffect(CaptionEffectParams(data.uuid, data.startTime, data.endTime, data.text))

    /**
     * Draws the caption in the captions style (else the first font and the default colours, centred
     * and unfilled, as the style control starts) near the bottom of the frame, on the first timeline line.
     */
    private fun buildCaptionEffect(params: CaptionEffectParams): FenneNor.TextEffect {
        val style = captionsStyle
        // The colours here are resource ids, resolved by ContextCompat.getColor when the paints
        // are built.
        val picked = style?.color ?: colorProvider.fallbackColor
        val fill = style?.fillBackground ?: false
        // Filled as the text editor fills: the box in the picked colour, the text in its contrast.
        val foreground = if (fill) colorProvider.resolveColor(picked, false) else picked
        val background = if (fill) picked else colorProvider.resolveColor(picked, true)
        // A typeface number outside the font list gives no font, so the paint keeps the default
        // typeface and the font name below is empty.
        val font = fonts.getOrNull(style?.typeface ?: 0)
        // Without a style the caption is centred; otherwise the style's alignment index picks the
        // Alignment.
        val alignment = style?.let { Alignment.fromIndex(it.alignment.index) } ?: Alignment.CENTER
        val resources = appContext.resources
        val padding = resources.getDimension(DimenRes.captionTextPadding)
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = resources.getDimension(DimenRes.captionTextSize)
            color = ContextCompat.getColor(appContext, foreground)
            font?.let { typeface = it.typeface }
        }
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(appContext, background)
        }
        // The caption is rendered as a single line, with the same padding horizontally and
        // vertically.
        val bitmap = TextBitmapRenderer.render(
            listOf(params.text), textPaint, backgroundPaint, fill, alignment.value, padding, padding
        )
        val frame = resolveThumbSize()
        // The bitmap is centred horizontally and its bottom edge sits at CAPTION_BOTTOM of the
        // frame height. In a 1080×1920 frame a 400×120 bitmap gets x 340 and y 1728 − 120 = 1608.
        // The last two values are left at 1 and 0.
        val coordinates = FenneNorCoordinatesParams(
            (frame.width - bitmap.width) / 2f,
            frame.height * CAPTION_BOTTOM - bitmap.height,
            bitmap.width.toFloat(),
            bitmap.height.toFloat(),
            1f,
            0f
        )
        val textParams = TextOnVideoAppearanceParams(
            params.text, alignment.index, foreground, background, style?.typeface ?: 0, fill, font?.name ?: "", true
        )
        return FenneNor.TextEffect(
            ParcelUuid(params.uuid),
            params.startMs,
            params.endMs - params.startMs,
            0,
            coordinates,
            System.currentTimeMillis(),
            textParams,
            bitmap
        )
    }

    /** Reads the object effects of the session file and restores them on the main thread. */
    private suspend fun restoreEffectsStatic() {
        // The frame size is read before switching threads because the blur masks are built at that
        // size.
        val frame = resolveThumbSize()
        // The file read and the bitmap loads run on the IO dispatcher; the result is handed back
        // to the launching dispatcher.
        val restored = withContext(Dispatchers.IO) {
            // Only SerializableFenneNorParams entries become effects; anything else in the file is
            // ignored.
            SessionJsonSerializer.readEffects(sessionHelper.file)
                .filterIsInstance<SerializableFenneNorParams>()
                .mapNotNull { param ->
                    when (param) {
                        is SerializableFenneNorParams.Text -> runCatching {
                            // A text effect whose bitmap fails to load yields null and is dropped
                            // by mapNotNull, rather than failing the whole restore.
                            sessionHelper.loadBitmap(param.bitmapUri)
                        }.getOrNull()?.let { bitmap ->
                            FenneNor.TextEffect(
                                param.uuid, param.startOnTimelineMs, param.effectDurationMs,
                                param.timelineIndex, param.coordinates, param.creationTimestampMs,
                                param.textParams, bitmap
                            )
                        }
                        is SerializableFenneNorParams.Sticker -> FenneNor.StickerEffect(
                            param.uuid, param.startOnTimelineMs, param.effectDurationMs,
                            param.timelineIndex, param.coordinates, param.creationTimestampMs,
                            param.uri, param.isHiRes, param.title, param.hiResUrl
                        )
                        is SerializableFenneNorParams.Blur -> {
                            // A circle type becomes an oval mask; every other type becomes a
                            // rectangle.
                            val shape = if (FenneNor.BlurEffect.ShapeType.isCircle(param.type)) {
                                FenneNor.BlurEffect.ShapeType.Oval
                            } else {
                                FenneNor.BlurEffect.ShapeType.Rectangle
                            }
                            FenneNor.BlurEffect(
                                param.uuid, param.startOnTimelineMs, param.effectDurationMs,
                                param.timelineIndex, param.coordinates, param.creationTimestampMs,
                                false, param.title, param.titleIndex, shape,
                                ImageUtils.createMaskBitmap(frame.width, frame.height, param.coordinates, shape),
                                param.squareSize
                            )
                        }
                    }
                }
        }
        // viewModelScope runs on the main dispatcher, so the restore below touches LiveData and
        // the effect list on the main thread.
        restoreEffectsCoroutine(restored)
    }

    /** Puts the blur effect on the video unless the history holds it already. */
    private fun applyBlurEffect(effect: FenneNor.BlurEffect) {
        // The uuid check keeps a repeated restore from registering the same blur twice in the
        // effects repository.
        if (effectsRepository.findEffect(effect.uuid.uuid) != null) return
        val renderParams = n_2()
        effect.coordinates.run {
            renderParams.setTransformedQuad(x, y, width, height, scale, rotation, transformMatrix)
        }
        // Timeline milliseconds are truncated to Int, and durationHelper turns each end into a
        // time bundle for the timed effect.
        val startMs = effect.startOnTimelineMs.toInt()
        val endMs = (effect.startOnTimelineMs + effect.effectDurationMs).toInt()
        effectsRepository.addEffect(
            VisualTimedEffect(
                EffectRegistry.createSquareBitmapEffect(effect.uuid.uuid, effect.bitmap, renderParams, effect.squareSize),
                durationHelper.getTimeBundleFromTotalPosition(startMs),
                startMs,
                durationHelper.getTimeBundleFromTotalPosition(endMs),
                endMs
            )
        )
    }

    init {
        // The three collectors live as long as viewModelScope; the first two never complete on
        // their own.
        launchCoroutine(block = ObserveProgressCoroutine(this))
        launchCoroutine(block = ObserveCaptionsStatusCoroutine(this))
        // Connection changes only update isCaptionsInitialized.
        launchCoroutine { connectionMonitor.connectionState.collect(StateCollector()) }
    }

    /**
     * With the default empty context the job runs on viewModelScope's own dispatcher.
     */
    private fun launchCoroutine(
        context: CoroutineContext = EmptyCoroutineContext,
        block: suspend CoroutineScope.() -> Unit
    ): Job = viewModelScope.launch(context, block = block)

    private fun seekToCaption(positionMs: Int) {
        // Seeks without starting playback, applied immediately.
        setVideoPosition(positionMs, play = false, now = true)
    }

    private fun notifySegment(state: SegmentState) {
        segmentData.value = state
    }

    /** Whether the received captions are on the video: from then on the panel's add button plays and pauses them. */
    val captionsAddedLiveData = MutableLiveData(false)

    private fun setCaptionsAdded(added: Boolean) {
        captionsAddedLiveData.value = added
    }

    private fun onHiResGifLoaded(uuid: ParcelUuid) {
        (findEffectByUuid(uuid) as? FenneNor.StickerEffect)?.let {
            replaceEffect(it.copy(isHiRes = true))
        }
    }

    private fun observeEffectUuid(uuid: ParcelUuid) {
        // The observer removes itself on the first event, so the effect is selected at most once.
        val mediator = EffectListMediator(this)
        mediator.observeForever(EffectSelectionObserver(mediator, uuid))
    }

    private fun hasRestorableEffects(effects: List<FenneNor>): Boolean = effects.isNotEmpty()

    /**
     * A new caption goes to the end of the effect list, after the effects already there.
     */
    private fun addCaptionEffect(effect: FenneNor.TextEffect) {
        captionsList = captionsList + effect
        updateEffects(effects + effect)
    }

    private fun applyCaptionsData(effect: FenneNor.TextEffect) {
        // When replaceEffect reports false, meaning nothing was replaced, the effect is appended
        // as a new caption.
        if (!replaceEffect(effect)) {
            addCaptionEffect(effect)
        }
    }

    private fun downloadEffectSource(uuid: ParcelUuid, uri: Uri, title: String) {
        loadHiResGif(uuid, uri, title)
    }

    /**
     * Every effect FenneNorFilter accepts is cast to a text effect.
     */
    private fun filterCaptionEffects(effects: List<FenneNor>): List<FenneNor.TextEffect> =
        effects.filter(FenneNorFilter::matches).map { it as FenneNor.TextEffect }

    override fun applySelection(effect: FenneNor) {
        setSelectedEffectValue(effect)
    }

    /**
     * Effects present when the editor opened cannot be removed; membership is tested with list
     * contains, i.e. equals.
     */
    override fun isEffectRemovable(effect: FenneNor): Boolean = effect !in effectsBackup

    override fun createEffectWindow(topOffset: Int, effects: List<FenneNor>): List<FenneNor> =
        effects.map { effect ->
            when (effect) {
                is FenneNor.TextEffect -> effect.copy(timelineIndex = effect.timelineIndex - topOffset)
                is FenneNor.StickerEffect -> effect.copy(timelineIndex = effect.timelineIndex - topOffset)
                is FenneNor.InteractionEffect -> effect.copy(timelineIndex = effect.timelineIndex - topOffset)
                is FenneNor.BlurEffect -> effect.copy(timelineIndex = effect.timelineIndex - topOffset)
            }
        }

    private fun updateOrAddCaptionEffect(effect: FenneNor.TextEffect) {
        addCaptionEffect(effect)
    }

    /**
     * Creates a caption [FenneNor] for each [CaptionsData] entry and adds them on the main
     * dispatcher, then seeks back to the start and resets the segment state.
     */
    private fun addCaptionsEffects(captions: List<CaptionsData>) {
        // Bitmaps are rendered on the Default dispatcher, while the list changes and the seek
        // happen on Main.
        launchCoroutine(Dispatchers.Default) {
            captions.map { data ->
                createCaptionEffect(data)
            }.also { effects ->
                withContext(Dispatchers.Main) {
                    effects.forEach { effect ->
                        addCaptionEffect(effect)
                    }
                    Log.d("CaptionsProcessor", "Captions added")
                    // After adding, playback goes back to 0, no segment is selected and the
                    // captions are marked as added.
                    seekToCaption(0)
                    notifySegment(SegmentState.none())
                    setCaptionsAdded(true)
                }
            }
        }
    }

    /**
     * Loads the high-resolution GIF from [uri] and, once loaded, notifies the effect with [uuid]
     * on the main dispatcher. Load errors are only logged.
     */
    private fun loadHiResGif(uuid: ParcelUuid, uri: Uri, name: String) {
        // The file load runs on IO, and the effect is updated on Main only after the load
        // succeeds.
        launchCoroutine(Dispatchers.IO) {
            try {
                stickerLoader.load(uri.toFile(), name)
                withContext(Dispatchers.Main) {
                    onHiResGifLoaded(uuid)
                }
            } catch (e: PlayerError) {
                Log.w("EffectEditorViewModel", e)
            }
        }
    }

    /**
     * The restore reads initEffectData when it finishes, so setInitEffectData must be called
     * before this.
     */
    fun prepare() {
        launchCoroutine {
            restoreEffectsStatic()
        }
    }

    /**
     * Selects the initial effect or reports that nothing could be restored, then stores a backup
     * of [effects], restores captions, downloads missing sources and applies blur effects.
     */
    private fun restoreEffectsCoroutine(effects: List<FenneNor>) {
        // With an initial uuid, selection waits until both effects and thumbnails are present;
        // NoEffects is posted only without one and with an empty restore.
        val uuid = getInitEffectData().uuid
        if (uuid != null) {
            observeEffectUuid(uuid)
        } else if (!hasRestorableEffects(effects)) {
            effectEvents.value = Event(EditorEvent.NoEffects)
        }
        // The backup is taken before the effects are applied, so every restored effect counts as
        // unremovable and its captions can be brought back.
        effectsBackup = effects.toList()
        captionsList = filterCaptionEffects(effectsBackup)
        updateEffects(effects)
        // Each sticker not yet at high resolution is fetched and, once loaded, replaced with its
        // isHiRes copy.
        effects.filterIsInstance<FenneNor.StickerEffect>().filter { !it.isHiRes }.forEach {
            downloadEffectSource(it.uuid, it.uri, it.title)
        }
        // Blur effects also go to the effects repository, which the effect list alone does not
        // reach.
        effects.filterIsInstance<FenneNor.BlurEffect>()
            .forEach(::applyBlurEffect)
    }

    /**
     * Listens for captions generation progress updates and updates [captionsState] accordingly.
     *
     * Only the waiting panel and its progress take updates.
     */
    private inner class ProgressCollector : FlowCollector<Int> {
        /**
         * Each progress value is applied in the order the processor sends it.
         */
        override suspend fun emit(value: Int) {
            updateProgress(value)
        }

        private fun updateProgress(progress: Int) {
            Log.d("EffectEditorViewModel", "New state received progress = $progress")
            // A value the animation sent just before it was stopped may come after the captions.
            if (captionsState.value == CaptionsSheetState.Waiting || captionsState.value is CaptionsSheetState.Progress) {
                // Every accepted value replaces the panel with a new Progress state.
                captionsState.value = CaptionsSheetState.Progress(progress)
            }
        }
    }

    /**
     * Listens for [CaptionsState] transitions and translates them into [captionsState] updates.
     */
    private inner class CaptionsStatusCollector : FlowCollector<CaptionsState> {
        override suspend fun emit(value: CaptionsState) {
            handleStatus(value)
        }

        /**
         * Failed, cancelled or unstarted runs go back to Start, and the assignment is skipped when
         * already at Start so observers get no repeat. A Success opens Editing unless the sheet
         * was sent back to Start meanwhile, and its captions are stored in both cases.
         */
        private fun handleStatus(status: CaptionsState) {
            Log.d("CaptionsProcessor", "Received new status = $status")
            captionsStatus = status
            when (status) {
                CaptionsState.NotStarted, CaptionsState.Failure,
                CaptionsState.Cancelled -> {

                    if (captionsState.value == CaptionsSheetState.Start) {
                        return
                    }

                    captionsState.value = CaptionsSheetState.Start
                }
                is CaptionsState.InProgress -> Log.d(
                    "EffectEditorViewModel",
                    "Captions processing is in progress"
                )
                CaptionsState.Unknown -> Log.d(
                    "EffectEditorViewModel",
                    "Caption processing canceled"
                )
                is CaptionsState.Success -> {
                    captionsPreviewScroller = true
                    // Rows arrive unchecked; updatePreviewPosition checks one later.
                    captionsListFlow.value = status.captions.map { cd -> CheckableData(cd, false) }
                    if (captionsState.value != CaptionsSheetState.Start) {
                        captionsState.value = CaptionsSheetState.Editing
                    }
                    captionsData = status.captions
                }
                else -> Log.w("EffectEditorViewModel", "Unhandled state - $status")
            }
        }
    }

    /**
     * Forwards connection state changes to [isCaptionsInitialized].
     */
    private inner class StateCollector : FlowCollector<ConnectionState> {
        override suspend fun emit(value: ConnectionState) {
            applyState(value)
        }

        private fun applyState(state: ConnectionState) {
            // Stores only whether the connection counts as connected.
            isCaptionsInitialized = state.isConnected()
        }
    }

    companion object {
        /**
         * Labels a row as its text plus its checked flag, e.g. "Hello : true".
         */
        private val EffectLabelFormatter: (CheckableData<CaptionsData>) -> CharSequence = {
            it.data.text + " : " + it.checked
        }
    }

    private inner class EffectSelectionObserver(
        private val data: LiveData<Event<Unit>>,
        private val uuid: ParcelUuid
    ) : Observer<Event<Unit>> {
        /**
         * Removes itself first, so a later emission cannot select again. The matching effect is
         * then selected and played from its start, applied later rather than at once.
         */
        override fun onChanged(value: Event<Unit>) {
            data.removeObserver(this)
            effects.firstOrNull { it.uuid == uuid }
                ?.let { effect ->
                    applySelection(effect)
                    setVideoPosition(effect.startOnTimelineMs.toInt(), play = true, now = false)
                }
        }
    }

    /**
     * Zips effects and thumbs: emits an event once both are available. Combines the effects list
     * and the thumbnails; [emitIfReady] runs after either of them changes.
     */
    private class EffectListMediator(
        captionsViewModel: FenneNorEditorViewModel
    ) : MediatorLiveData<Event<Unit>>() {
        /**
         * The latest effect list from the view model; it starts empty, so nothing is emitted
         * before a non-empty list arrives.
         */
        private var effects: List<FenneNor> = listOf()
        private var thumbs: b_2.b_3? = null

        init {
            // Effect list updates go to EffectsListHandler.
            addSource(captionsViewModel.getEffectsLive(), EffectsListHandler())
            // A null thumbnail value is ignored, so the ready check sees only received thumbnails.
            addSource(captionsViewModel.getThumbMetaLive()) { thumbsMeta ->
                thumbsMeta?.let(ThumbResultHandler())
            }
        }

        private fun emitIfReady() {
            // Both inputs are needed. If the effects arrive first with no thumbnails, nothing is
            // emitted, and the later thumbnail update emits.
            if (effects.isNotEmpty() && thumbs != null) {
                value = Event(Unit)
            }
        }

        private inner class EffectsListHandler : (List<FenneNor>) -> Unit {
            override fun invoke(effects: List<FenneNor>) {
                this@EffectListMediator.effects = effects
                // emitIfReady runs on every update of either source, so it may run before the other
                // one has arrived.
                this@EffectListMediator.emitIfReady()
            }
        }

        /**
         * Relays incoming thumbnails into the mediator.
         */
        private inner class ThumbResultHandler : (b_2.b_3) -> Unit {
            override fun invoke(thumbs: b_2.b_3) {
                // Stores the thumbnails, then runs the same check as an effect update.
                this@EffectListMediator.thumbs = thumbs
                this@EffectListMediator.emitIfReady()
            }
        }
    }

    /**
     * Collects the progress flow with [ProgressCollector]; the collection never completes
     */
    private class ObserveProgressCoroutine(
        private val captionsViewModel: FenneNorEditorViewModel
    ) : suspend (CoroutineScope) -> Unit {
        /**
         * Suspends for the life of the scope while each progress value goes to a new
         * ProgressCollector.
         */
        override suspend fun invoke(scope: CoroutineScope) {
            captionsViewModel.editorRepository.progress.collect(captionsViewModel.ProgressCollector())
        }
    }

    /**
     * Loads the fonts, publishes them and then collects the status flow with [CaptionsStatusCollector]
     */
    private class ObserveCaptionsStatusCoroutine(
        private val captionsViewModel: FenneNorEditorViewModel
    ) : suspend (CoroutineScope) -> Unit {
        /**
         * Colours and fonts are published before collection starts, because collect suspends from
         * then on.
         */
        override suspend fun invoke(scope: CoroutineScope) {
            captionsViewModel.setCaptionsBackup(
                captionsViewModel.colorProvider.colorList
            )
            captionsViewModel.fontsData.value = captionsViewModel.fonts
            captionsViewModel.editorRepository.statusFlow.collect(captionsViewModel.CaptionsStatusCollector())
        }
    }

    /**
     * Builds the caption effect from [captionsData] and applies it on the main thread
     */
    private class UpdateOrAddCaptionEffectCoroutine(
        private val captionsViewModel: FenneNorEditorViewModel,
        private val captionsData: FenneNor.TextEffect
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            // The uuid is kept, so applyCaptionsData replaces the existing caption instead of
            // adding a second one.
            val uuid = captionsData.uuid.uuid
            val endMs = captionsData.startOnTimelineMs + captionsData.effectDurationMs
            // Rendered with the captions style in force when this runs, on the launching
            // dispatcher.
            val effect = captionsViewModel.buildCaptionEffect(
                CaptionEffectParams(
                    uuid,
                    captionsData.startOnTimelineMs,
                    endMs,
                    captionsData.textParams.text
                )
            )
            // The effect list change and the player restart happen on Main.
            withContext(Dispatchers.Main) {
                captionsViewModel.applyCaptionsData(effect)
                captionsViewModel.restartVideoPlayer()
            }
        }
    }
}

/**
 * Fraction of the frame height where a caption's bottom edge sits.
 */
private const val CAPTION_BOTTOM = 0.9f
