package app.fennenor

import androidx.lifecycle.MediatorLiveData
import app.captions.CaptionEffectParams
import app.ui.Event
import com.fenriro.sdk.ve.thumbs.ThumbsData
import com.fenriro.sdk.veui.domain.effects.FenneNor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Zips effects and thumbs: emits an event once both are available
 */
internal class EffectListMediator(
    captionsViewModel: FenneNorEditorViewModel
) : MediatorLiveData<Event<Unit>>() {
    /**
     * Starts empty and emitIfReady checks isNotEmpty, so an empty effects list never emits, even
     * when thumbs are set.
     */
    private var effects: List<FenneNor> = listOf()
    /**
     * Stays null until the first non-null thumbs value arrives; emitIfReady needs it set.
     */
    private var thumbs: ThumbsData.ThumbsMeta? = null

    init {
        addSource(captionsViewModel.effectsData) {
            effects = it
            emitIfReady()
        }
        // A null thumbsMeta is ignored, so the last non-null thumbs are kept. Once both are set,
        // every later update from either source emits a new event.
        addSource(captionsViewModel.initEffectData()) { thumbsMeta ->
            thumbsMeta?.let {
                thumbs = it
                emitIfReady()
            }
        }
    }

    private fun emitIfReady() {
        if (effects.isNotEmpty() && thumbs != null) {
            value = Event(Unit)
        }
    }
}

/**
 * Collects the progress flow with [ProgressCollector]; the collection never completes
 */
internal class ObserveProgressCoroutine(
    private val captionsViewModel: FenneNorEditorViewModel
) : suspend (CoroutineScope) -> Unit {
    /**
     * collect suspends for as long as the flow lasts, so this returns only if the flow completes.
     * The scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        captionsViewModel.editorRepository.progressFlow.collect(ProgressCollector(captionsViewModel))
    }
}

/**
 * Loads the fonts, publishes them and then collects the status flow with [CaptionsStatusCollector]
 */
internal class ObserveCaptionsStatusCoroutine(
    private val captionsViewModel: FenneNorEditorViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // These steps run once before collect, because collect suspends and nothing after it would
        // run while the flow is active.
        captionsViewModel.setCaptionsBackup(
            captionsViewModel.getColorProvider().provide()
        )
        captionsViewModel.fontsData.value = captionsViewModel.fonts
        captionsViewModel.editorRepository.statusFlow.collect(CaptionsStatusCollector(captionsViewModel))
    }
}

/**
 * Builds the caption effect from [captionsData] and applies it on the main thread
 */
internal class UpdateOrAddCaptionEffectCoroutine(
    private val captionsViewModel: FenneNorEditorViewModel,
    private val captionsData: FenneNor.CaptionsData
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val uuid = captionsData.uuid.uuid
        // End is the start plus the duration. For example, start 1000 ms with duration 2500 ms
        // gives an end of 3500 ms.
        val endMs = captionsData.startOnTimelineMs + captionsData.effectDurationMs
        val effect = captionsViewModel.buildCaptionEffect(
            CaptionEffectParams(
                uuid,
                captionsData.startOnTimelineMs,
                endMs,
                captionsData.caption.text
            )
        )
        // Building happens on the caller's dispatcher. Only applying the effect and restarting the
        // player switch to Main, in that order.
        withContext(Dispatchers.Main) {
            captionsViewModel.applyCaptionsData(effect)
            captionsViewModel.restartVideoPlayer()
        }
    }
}
