/*
 * Runs an editor screen where blur masks are placed on video timeline rows, alongside text and
 * sticker effects restored from the session. When attachPlayer runs, restoreEffects reads the
 * saved effects from the session file on the IO dispatcher and rebuilds them. Back on main, it
 * publishes the list, selects one blur and registers each blur in the editor history through
 * applyBlurEffect. The restored list is kept as initialEffects, the snapshot that
 * hasPendingChanges, isEffectRemovable, discardChanges and saveEffects compare against.
 * timelineSlots is a mutable row count shared by restore, new-effect placement, addBlurEffectAfter
 * and computeExcessLines.
 */
package app.blur.editor

import android.content.Context
import android.graphics.Matrix
import android.os.ParcelUuid
import android.util.Size
import android.view.SurfaceHolder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.blur.BlurSettings as ActionsProvider
import app.alert.DialogHost
import app.blur.MaskReloader
import app.draft2.DurationFormatter2
import app.editor2.DurationHelper
import app.editor2.setTransformedQuad
import app.editor3.EditorHistory
import app.editor3.EffectCoordinates
import app.editor3.ThumbCollectorRegistry
import app.editor5.R.dimen as DimenRes
import app.editor5.FenneNorTimelineBase
import app.editor5.R.string as StringIds
import app.editor5.TimelineBaseViewModel.ExcessLines
import app.buttons.ButtonItem as ActionItem
import app.editorui.LimitWarning
import app.effect.MaskFactory
import app.effects.media.AspectRatioProvider
import app.effects.media.VibrationPlayer
import app.effects2.CoroutineDispatchers
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.json.EditorSession
import app.json.EffectParamsMapper
import app.json.SessionJsonSerializer
import app.mask.ImageUtils
import app.objecteditor.ObjectEditorConfig
import app.fennenor.FenneNorFilter
import app.player.PlayerScaleType
import app.player.VideoPlayerProvider
import app.session.Session
import app.ui.Event
import app.video.VideoRecordRange
import com.fenriro.sdk.core.effects.n_2
import com.fenriro.sdk.core.effects.x_2
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import effect.timeline.VisualTimedEffect
import effects.EffectRegistry
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Most constructor dependencies go straight to FenneNorTimelineBase; objectEditorConfig and
 * confirmationDialogProvider stay public, and actionsProvider is kept privately for actionItems.
 */
internal class BlurEffectEditorViewModel(
    context: Context,
    videoPlayerProvider: VideoPlayerProvider,
    maskRenderFactory: MaskFactory,
    effectsRepository: EditorHistory,
    mediaSizeResolver: MediaSizeResolver,
    vibrationManager: VibrationPlayer,
    timelineDurationFormatter: DurationFormatter2,
    sessionHelper: EditorSession,
    mediaResolutionProvider: MediaResolutionProvider,
    playerScaleType: PlayerScaleType,
    aspectRatioProvider: AspectRatioProvider,
    thumbAspectProvider: app.editor3.AspectRatioProvider,
    val objectEditorConfig: ObjectEditorConfig,
    val confirmationDialogProvider: DialogHost,
    actionsProvider: ActionsProvider,
    thumbCollectorsCache: ThumbCollectorRegistry,
) : FenneNorTimelineBase(
    context,
    videoPlayerProvider,
    maskRenderFactory,
    effectsRepository,
    sessionHelper,
    mediaSizeResolver,
    vibrationManager,
    timelineDurationFormatter,
    mediaResolutionProvider,
    playerScaleType,
    aspectRatioProvider,
    thumbAspectProvider,
    thumbCollectorsCache,
) {

    companion object

    /**
     * Starts at the configured slot count. restoreEffects raises it to fit the highest restored
     * blur row, findLatestOverlappingIndex and addBlurEffectAfter add one row each, and
     * computeExcessLines subtracts trimmed lines.
     */
    private var timelineSlots = objectEditorConfig.maxTimelineSlots()
    override fun getTitleKey(): String = "BlurEffectEditorViewModel"
    /**
     * Reaching maxEffectsCount blurs takes priority over the time check in limitWarning. Only
     * blurs count here, not text or sticker effects.
     */
    override val session: Session?
        get() = if (blurEffects.size >= maxEffectsCount) LimitWarning.EffectLimit else limitWarning()
    override val timelineCount: Int get() = timelineSlots

    /**
     * A 1500 ms thumb duration with a 3000 ms configured minimum gives 1500. While thumbDurationMs
     * is still 0, the configured 3000 is used as is.
     */
    private val minDurationMs: Long
        get() = if (thumbDurationMs != 0L) {
            min(thumbDurationMs, objectEditorConfig.minDurationMs())
        } else {
            objectEditorConfig.minDurationMs()
        }

    val defaultDurationMs get() = objectEditorConfig.defaultDurationMs()
    val maxEffectsCount get() = objectEditorConfig.maxEffectsCount()
    private val context3 = context
    private val actionsProvider = actionsProvider


    /**
     * Posted once by sendRestoredEvent; the Event wrapper carries the single true value to
     * observers.
     */
    private val _restoredEvent = MutableLiveData<Event<Boolean>>()
    val restoredEvent: LiveData<Event<Boolean>> get() = _restoredEvent
    /**
     * Set through setSelectedUuid and read only in restoreEffects, which reselects the matching
     * blur or falls back to the last restored one.
     */
    private var selectedUuid: ParcelUuid? = null
    var videoSize: Size = Size(0, 0)

    /**
     * Deselects every blur, then republishes the list with non-blur effects first and the blurs
     * appended in their existing order.
     */
    override fun clearSelectedEffect() {
        super.clearSelectedEffect()
        for (effect in blurEffects) {
            effect.isSelected = false
        }
        return setEffectListInternal(effects.minus(blurEffects).toList().plus(blurEffects))
    }

    private val durationHelper = DurationHelper()
    /**
     * One matrix instance is reused by every applyBlurEffect call for the quad transform.
     */
    private val transformMatrix = Matrix()
    /**
     * Filled by restoreEffects. Until then it is empty, so every effect counts as removable and
     * any non-empty list reports pending changes.
     */
    private var initialEffects: List<FenneNor> = emptyList()

    /**
     * Recomputed by filtering effects on each read, so flag changes such as isSelected land on the
     * same objects that effects holds.
     */
    private val blurEffects: List<FenneNor.BlurEffect>
        get() = effects.filterIsInstance<FenneNor.BlurEffect>()

    /**
     * Builds the quad parameter from the effect's position, size, scale and rotation via
     * transformMatrix. The history entry for the same UUID is then removed before a fresh one is
     * added, so repeated calls don't leave two entries. Start and duration are truncated to Int
     * milliseconds.
     */
    private fun applyBlurEffect(effect: FenneNor.BlurEffect) {
        val effectParam = n_2()
        effectParam.let { param ->
            val pos = effect.coordinates
            val size = pos
            param.setTransformedQuad(
                x = size.x,
                y = size.y,
                w = size.width,
                h = size.height,
                scale = size.scale,
                angle = size.rotation,
                transformMatrix
            )
        }
        effectsRepository.removeEffect(effect.uuid.uuid)

        effectsRepository.addEffect(
            createTimelineEffect(
                EffectRegistry.createSquareBitmapEffect(
                    effect.uuid.uuid,
                    effect.bitmap,
                    effectParam,
                    effect.squareSize
                ),
                effect.startOnTimelineMs.toInt(),
                effect.effectDurationMs.toInt()
            )
        )
    }

    /**
     * Both ends become time bundles through durationHelper, whose ranges attachPlayer sets before
     * restore is launched. The end is start plus duration: start 2000 with duration 3000 gives end
     * 5000.
     */
    private fun createTimelineEffect(
        drawable: x_2,
        startMs: Int,
        durationMs: Int
    ): VisualTimedEffect {
        return VisualTimedEffect(
            drawable,
            durationHelper.getTimeBundleFromTotalPosition(startMs),
            startMs,
            durationHelper.getTimeBundleFromTotalPosition(durationMs + startMs),
            durationMs + startMs
        )
    }

    /**
     * The new blur starts at the playhead (0 if no position has been posted) and lasts
     * minDurationMs. Its row comes from findLatestOverlappingIndex, which may add a row. Its
     * boolean flag is true, where restored blurs get false.
     */
    private fun createBlurEffect(type: FenneNor.BlurEffect.ShapeType): FenneNor.BlurEffect {
        val position = (getPositionLive().value ?: 0).toLong()
        // The one blurDefaultSize dimension serves as both width and height, so new masks start
        // square.
        val maskSize = context3.resources.getDimensionPixelSize(DimenRes.blurDefaultSize).let { it to it }

        val list = blurEffects
        val index = findLatestOverlappingIndex(list, position, minDurationMs)

        // With existing titles 1 and 4 the new blur is numbered 5; with no blurs it is numbered 1.
        val effectsMaxIndex =
            list.maxOfOrNull { it.titleIndex } ?: 0

        val params = EffectCoordinates.create(
            effectWidth = maskSize.first,
            effectHeight = maskSize.second,
            videoSize = resolveThumbSize(),
        )
        val number = context3.getString(StringIds.blurEffectTitle, effectsMaxIndex + 1)
        return FenneNor.BlurEffect(
            ParcelUuid(UUID.randomUUID()),
            position,
            minDurationMs,
            index,
            params,
            System.currentTimeMillis(),
            true,
            number,
            effectsMaxIndex + 1,
            type,
            ImageUtils.createMaskBitmap(
                resolveThumbSize().width, resolveThumbSize().height, params, type
            ),
            context3.resources.getDimensionPixelSize(DimenRes.blurRadius)
        )
    }

    /**
     * Entries that can't be rebuilt are skipped with return@forEach instead of failing the whole
     * restore. That covers blur shapes that are neither rectangle nor circle, and any other
     * parameter type.
     */
    private suspend fun restoreEffects() {
        withContext(CoroutineDispatchers.io) {
            val params = SessionJsonSerializer.readEffects(sessionHelper.file)
            val map = mutableListOf<FenneNor>()

            params.forEach { param ->
                map += when (param) {
                    is SerializableFenneNorParams.Blur -> {
                        val type = when {
                            FenneNor.BlurEffect.ShapeType.isRectangle(param.type) ->
                                FenneNor.BlurEffect.ShapeType.Rectangle
                            FenneNor.BlurEffect.ShapeType.isCircle(param.type) ->
                                FenneNor.BlurEffect.ShapeType.Oval
                            else -> return@forEach
                        }
                        FenneNor.BlurEffect(
                            param.uuid,
                            param.startOnTimelineMs,
                            param.effectDurationMs,
                            param.timelineIndex,
                            param.coordinates,
                            param.creationTimestampMs,
                            false,
                            param.title,
                            param.titleIndex,
                            type,
                            ImageUtils.createMaskBitmap(
                                resolveThumbSize().width,
                                resolveThumbSize().height,
                                param.coordinates,
                                type
                            ),
                            param.squareSize,
                        )
                    }
                    is SerializableFenneNorParams.Text -> {
                        // Text bitmaps are loaded here, still on the IO dispatcher.
                        val bitmap = sessionHelper.loadBitmap(param.bitmapUri)
                        FenneNor.TextEffect(
                            param.uuid,
                            param.startOnTimelineMs,
                            param.effectDurationMs,
                            param.timelineIndex,
                            param.coordinates,
                            param.creationTimestampMs,
                            param.textParams,
                            bitmap
                        )
                    }
                    is SerializableFenneNorParams.Sticker -> {
                        FenneNor.StickerEffect(
                            param.uuid,
                            param.startOnTimelineMs,
                            param.effectDurationMs,
                            param.timelineIndex,
                            param.coordinates,
                            param.creationTimestampMs,
                            param.uri,
                            param.isHiRes,
                            param.title,
                            param.hiResUrl
                        )
                    }
                    else -> return@forEach
                }
            }

            // Only blur rows count. With no blurs maxIndex is -1, so the configured value wins;
            // blurs up to row 6 with a configured 5 give 7 slots.
            val restoredBlurEffects = map.filterIsInstance<FenneNor.BlurEffect>()
            val maxIndex = restoredBlurEffects.maxByOrNull {
                it.timelineIndex
            }?.timelineIndex ?: -1
            timelineSlots =
                max(objectEditorConfig.maxTimelineSlots(), maxIndex + 1)

            // Published on main. The list is set before the blurs are registered, so
            // applyBlurEffect runs on exactly the published blurs.
            withContext(CoroutineDispatchers.main) {
                initialEffects = map
                restoredBlurEffects.takeIf { it.isNotEmpty() }?.let { list ->
                    val nextItem =
                        list.firstOrNull {
                            it.uuid == selectedUuid
                        } ?: list.last()
                    setSelectedEffectValue(nextItem)
                    nextItem.isSelected = true
                }

                setEffectListInternal(map)
                blurEffects.forEach {
                    applyBlurEffect(it)
                }
            }
        }
    }

    /**
     * The effects are mapped to serializable params with the session's help and written to the
     * same file restoreEffects reads.
     */
    private suspend fun serializeEffects(effectsToSave: List<FenneNor>) {
        withContext(CoroutineDispatchers.io) {
            SessionJsonSerializer.writeObjectEffects(
                sessionHelper.file,
                EffectParamsMapper.toFenneNorParams(effectsToSave, sessionHelper)
            )
        }
    }

    /**
     * Nothing happens unless the effect is registered; a drawable that is no MaskReloader is made
     * again from the effect.
     */
    private fun updateMaskEffect(effect: FenneNor.BlurEffect) {
        val foundMaskEffect = effectsRepository
            .findEffect(effect.uuid.uuid)
            ?: return
        // When the drawable can't reload itself, the entry is replaced and then rebuilt by
        // applyBlurEffect, which removes and re-adds it.
        if (foundMaskEffect.drawable !is MaskReloader) {
            effectsRepository.replaceEffect(foundMaskEffect)
            applyBlurEffect(effect)
            return
        }
        val timeStartMs = effect.startOnTimelineMs.toInt()
        // Start 1000 with duration 2500 gives an end of 3500; both ends are set before the entry
        // is replaced and the mask reloaded.
        val timeEndMs = timeStartMs + effect.effectDurationMs.toInt()

        val startTime = durationHelper.getTimeBundleFromTotalPosition(timeStartMs)
        val endTime = durationHelper.getTimeBundleFromTotalPosition(timeEndMs)
        foundMaskEffect.setStart(startTime, timeStartMs)
        foundMaskEffect.setEnd(endTime, timeEndMs)
        effectsRepository.replaceEffect(foundMaskEffect)
        (foundMaskEffect.drawable as MaskReloader).reload()
    }

    /**
     * Redraws into the effect's existing bitmap in place, with no new bitmap allocated.
     */
    private fun updateMaskLocation(effect: FenneNor.BlurEffect) {
        ImageUtils.updateMaskBitmap(
            effect.bitmap,
            effect.coordinates,
            effect.shapeType
        )
    }

    /**
     * With nothing selected it returns before touching the history or calling the base class.
     */
    override fun removeSelectedEffect() {
        val selectedEffectUuid = selectedEffect?.uuid ?: return
        effectsRepository.removeEffect(selectedEffectUuid.uuid)

        return super.removeSelectedEffect()
    }

    /**
     * Shifts each supported effect up by topOffset, so offset 2 moves row 5 to row 3. Effect types
     * not listed are dropped from the result.
     */
    override fun createEffectWindow(
        topOffset: Int,
        effects: List<FenneNor>,
    ): List<FenneNor> {
        return effects.mapNotNull { effect ->
            val currentIndex = effect.timelineIndex

            when (effect) {
                is FenneNor.TextEffect -> effect.copy(
                    timelineIndex = currentIndex - topOffset
                )
                is FenneNor.StickerEffect -> effect.copy(
                    timelineIndex = currentIndex - topOffset
                )
                is FenneNor.BlurEffect -> effect.copy(
                    timelineIndex = currentIndex - topOffset
                )
                else -> null
            }
        }
    }

    /**
     * Trims only when rows exceed the configured maximum. Without a new timeline, rows [2,3,5] in
     * 8 slots give top 2 and bottom 6, so lines (2, 2). Only the first and last entries are read.
     * The top is clamped at 0, and with no effects the bottom falls back to the configured count.
     */
    override fun computeExcessLines(
        effects: List<FenneNor>,
        withNewTimeline: Boolean,
    ): ExcessLines {
        return if (timelineCount <= objectEditorConfig.maxTimelineSlots()) {
            ExcessLines(0, 0)
        } else {
            val indices = effects.map { it.timelineIndex }
            val topOffset = if(withNewTimeline) {
                (indices.firstOrNull() ?: 0) - 1
            } else {
                indices.firstOrNull() ?: 0
            }
            val bottomOffset = (indices.lastOrNull()
                ?: (objectEditorConfig.maxTimelineSlots() - 1)) + 1
            ExcessLines(
                max(topOffset, 0),
                timelineCount - bottomOffset
            )
        }.also { lines ->
            timelineSlots -= lines.total
        }
    }

    /**
     * Thumb duration 10000 with the playhead at 8000 and a default of 3000 leaves 2000, so Reached
     * is returned. An empty position counts as 0.
     */
    fun limitWarning(): LimitWarning? {
        val position = (getPositionLive().value ?: 0)

        return if (thumbDurationMs - position < objectEditorConfig.defaultDurationMs()) {
            LimitWarning.Reached
        } else {
            null
        }
    }

    /**
     * The order matters. Creation may add a row, then the mask is registered, the list grows, and
     * applySelection makes the new blur the only selected one.
     */
    fun applyShape(shapeType: FenneNor.BlurEffect.ShapeType) {
        val shape = createBlurEffect(shapeType)
        applyBlurEffect(shape)
        setEffectListInternal(effects.plus(shape))
        applySelection(shape)
    }

    /**
     * Compares by identity and position, so any copy-based edit or any reordering counts as a
     * change even when the contents look equal.
     */
    fun hasPendingChanges(): Boolean {
        val current = effects
        return current.size != initialEffects.size ||
                current.asSequence().zip(initialEffects.asSequence()).any { (cur, init) -> cur !== init }
    }

    /**
     * This blocks the calling thread. Effects added since the snapshot leave the history and their
     * files are deleted, then each snapshot effect is written back (and into the history).
     */
    fun discardChanges() {
        val initEffects = initialEffects
        //clean up files
        runBlocking {
            effects.minus(initEffects).forEach {
                effectsRepository.removeEffect(it.uuid.uuid)
                deleteEffectFiles(it)
            }

            // Each snapshot effect goes through updateEffect, which syncs a blur's mask timing
            // before the base class replaces the list entry.
            initEffects.forEach {
                // A mask closed since is put back in the history first.
                if (it is FenneNor.BlurEffect && effectsRepository.findEffect(it.uuid.uuid) == null) applyBlurEffect(it)
                updateEffect(it)
            }
        }
    }

    /**
     * Every provided item is wrapped with the flag set to true.
     */
    fun actionItems(): List<ActionItem> {
        return actionsProvider.provide()
            .map {
                ActionItem(it, true)
            }
    }

    fun sendRestoredEvent() {
        // setValue needs the main thread, so this must be called from there.
        _restoredEvent.setValue(Event(true))
    }

    /**
     * Always adds one row. With newTimeline, each blur moves down a row, and the list passed holds
     * only those shifted blurs.
     */
    fun addBlurEffectAfter(newTimeline: Boolean) {
        timelineSlots += 1
        if (newTimeline) {
            setEffectListInternal(blurEffects.map {
                it.copy(timelineIndex = it.timelineIndex + 1)
            }, true)
        }
    }


    override fun attachPlayer(surfaceHolder: SurfaceHolder, videoRanges: List<VideoRecordRange>) {
        // The base setup runs first, and the ranges are set before restore launches, so restored
        // effects get bundles from these ranges. Each call starts a fresh restore.
        super.attachPlayer(surfaceHolder, videoRanges)
        durationHelper.setRanges(videoRanges)
        viewModelScope.launch {
            restoreEffects()
        }
    }

    fun detachSurface(surfaceHolder: SurfaceHolder) {
        videoPlayer?.setSurface(null)
    }

    fun seekToDefault() {
        // Passes the configured default position to the base class's vibrate.
        vibrate(objectEditorConfig.defaultPositionMs())
    }

    fun saveEffects() {
        val inProgress = initialEffects
        // Blocks the caller. Snapshot effects no longer in the list have their files deleted, then
        // only the current list is written.
        runBlocking {
            //cleanup files
            inProgress.minus(effects).forEach {
                deleteEffectFiles(it)
            }
            //serialize only effects in use
            serializeEffects(effects)
        }
    }

    /**
     * Only the blur with a matching UUID is marked selected and becomes the selected value. A
     * non-blur argument matches none, so every blur is deselected. Blurs are republished after the
     * other effects.
     */
    override fun applySelection(effect: FenneNor) {
        val newList = mutableListOf<FenneNor.BlurEffect>()
        blurEffects.forEach {
            if (it.uuid == effect.uuid) {
                it.isSelected = true
                if (it.isSelected) {
                    setSelectedEffectValue(it)
                }
            } else {
                it.isSelected = false
            }
            newList += it
        }
        setEffectListInternal(effects.minus(blurEffects).toList().plus(newList))
    }

    /**
     * Takes effect only if set before attachPlayer starts restoreEffects, the only reader.
     */
    fun setSelectedUuid(uuid: ParcelUuid?) {
        this.selectedUuid = uuid
    }

    /**
     * Membership uses equality, so effects present in the restored snapshot stay unremovable.
     */
    override fun isEffectRemovable(effect: FenneNor): Boolean {
        return effect !in initialEffects
    }

    fun updateCoordinates(
        effect: FenneNor,
        coordinatesParams: FenneNorCoordinatesParams,
    ) {
        if (FenneNorFilter.matches(effect)) {
            updateEffectCoordinates(effect.coordinates, coordinatesParams)
        }
    }

    override fun findLatestOverlappingIndex(
        currentEffects: List<FenneNor>,
        startPositionMs: Long,
        minDurationMs: Long,
    ): Int {
        // When the base class finds no fitting row, a row is added and its index returned: 5 slots
        // become 6, and index 5 is returned.
        return super.findLatestOverlappingIndex(
            currentEffects,
            startPositionMs,
            minDurationMs
        ) ?: run {
            timelineSlots += 1
            timelineCount - 1
        }
    }

    /**
     * A blur's history entry is synced first, and the result is whatever the base class
     * replacement reports.
     */
    fun updateEffect(effect: FenneNor): Boolean {
        when (effect) {
            is FenneNor.BlurEffect -> updateMaskEffect(effect)
            else -> {}
        }
        return super.replaceEffect(effect)
    }

    fun updateEffectCoordinates(
        effect: FenneNor,
        coordinatesParams: FenneNorCoordinatesParams,
    ) {
        // Each supported type gets the new coordinates and a fresh creationTimestampMs. A blur
        // also has its mask bitmap redrawn before updateEffect runs.
        if (!FenneNorFilter.matches(effect)) {
            val updatedEffect: FenneNor? = when (effect) {
                is FenneNor.TextEffect -> effect.copy(
                    coordinates = coordinatesParams,
                    creationTimestampMs = System.currentTimeMillis()
                )
                is FenneNor.StickerEffect -> effect.copy(
                    coordinates = coordinatesParams,
                    creationTimestampMs = System.currentTimeMillis()
                )
                is FenneNor.BlurEffect -> {
                    val update = effect.copy(
                        coordinates = coordinatesParams,
                        creationTimestampMs = System.currentTimeMillis()
                    )
                    updateMaskLocation(update)
                    update
                }
                else -> null
            }
            updatedEffect?.let {
                updateEffect(it)
            }
        }
    }
}
