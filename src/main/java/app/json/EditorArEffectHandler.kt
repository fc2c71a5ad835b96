/*
 * Supplies the editor's mask list as LiveData and runs per-mask downloads on top of the
 * colour-effect view model it extends. The repository's effect stream feeds two mediators. One
 * rebuilds sorted, filtered display items whenever the effect list or the set of in-progress
 * downloads changes. The other merges load failures and download failures into one-shot error
 * events. prepareData must run first to start loading and attach the forever observer, and
 * stopObserving must be called later to detach it. Downloads share the in-progress name set, which
 * is guarded by its own lock and republished as an immutable copy.
 */
package app.json

import analytics.ExternalAnalyticsDispatcher
import android.content.Context
import android.net.Uri
import android.webkit.URLUtil
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.alvevo.EffectNotFoundException
import app.alvevo.repository.ArEffectsRepository
import app.editor3.IndexPicker
import app.effects2.CoroutineDispatchers
import app.result.Result
import app.ui.Event
import app.ui2.EffectSorter
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.g_2
import com.fenriro.sdk.core.effects.i_2
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mask.MaskEffect
import app.draft2.EffectOrderProvider
import app.draft2.LutEffectsViewModel

class EditorArEffectHandler(
    context: Context,
    colorEffectTypeId: Int,
    private val maskBeauty: String?,
    private val arEffectsRepository: ArEffectsRepository,
    colorFilterOrderProvider: EffectOrderProvider,
    private val maskOrderProvider: EffectOrderProvider,
    private val colorGenerator: IndexPicker,
    externalSdkAnalyticsDispatcher: ExternalAnalyticsDispatcher
) : LutEffectsViewModel(context, colorEffectTypeId, colorFilterOrderProvider, externalSdkAnalyticsDispatcher) {

    /**
     * Single source of the repository's effect results; both mediators and the forever observer
     * read from it, and currentEffects reads its latest value directly.
     */
    private val effectsData = arEffectsRepository.observeEffects()

    // Names of the masks whose download is still in progress.
    private val downloadedEffectIds = MutableLiveData<Set<String>>()

    // Current in-progress names; each change is posted as a snapshot while holding this lock.
    private val inProgressNames = mutableSetOf<String>()

    /**
     * Falls back to an empty set before the first post, so every item starts as not downloading.
     */
    private val downloadedIds: Set<String>
        get() = downloadedEffectIds.value ?: emptySet()

    /**
     * Only a Success value yields effects; while loading or after a failure this is empty, so a
     * download started then ends as EffectNotFoundException.
     */
    private val currentEffects: List<ArEffect>
        get() = (effectsData.value as? Result.Success)?.data ?: emptyList()

    val effectItems: LiveData<List<g_2>> = MediatorLiveData<List<g_2>>().apply {
        addSource(effectsData) { result ->
            if (result is Result.Success) {
                value = buildEffectItems(result.data)
            }
        }
        // Rebuilds from the last successful list instead of waiting for a new result, so the
        // downloading flag on items changes as soon as a download starts or ends.
        addSource(downloadedEffectIds) {
            value = buildEffectItems(currentEffects)
        }
    }

    private val downloadError = MutableLiveData<Event<Exception>>()

    /**
     * Each Event wraps one exception so a consumer can handle it once; load failures and download
     * failures arrive through this same stream.
     */
    val errorEvents: LiveData<Event<Exception>> = MediatorLiveData<Event<Exception>>().apply {
        addSource(effectsData) { result ->
            if (result is Result.Failure) {
                value = Event(result.exception)
            }
        }
        addSource(downloadError) { event ->
            value = event
        }
    }

    /**
     * Keeps only effects with type id 1001 and drops the beauty mask named by maskBeauty plus two
     * fixed names.
     */
    private fun filterEffects(effects: List<ArEffect>) =
        effects.filter { effect ->
            effect.typeId == 1001 &&
                    effect.name != maskBeauty &&
                    effect.name != "XYScanner" &&
                    effect.name != "Background"
        }

    /**
     * Filters first, then sorts by the order provider's current order keyed by effect name, then
     * maps each effect to a display item with its colour index and downloading flag.
     */
    private fun buildEffectItems(effects: List<ArEffect>) =
        EffectSorter.sortByOrder(filterEffects(effects), maskOrderProvider.provide()) { it.name }
            .map { effect ->
                val effectName = effect.name
                val effectUri = Uri.parse(effect.uri)
                // Each provide() call parses the stored uri again and returns a fresh MaskEffect.
                val effectProvider = object : i_2<MaskEffect> {
                    override fun provide(): MaskEffect = MaskEffect(Uri.parse(effect.uri))
                }
                val preview = effect.preview
                // A network URL preview is parsed as it is; any other non-null preview is treated
                // as a local file path and turned into a file Uri, and a null preview gives
                // Uri.EMPTY.
                val previewUri = if (preview?.let(URLUtil::isNetworkUrl) == true) {
                    preview?.let(Uri::parse) ?: Uri.EMPTY
                } else {
                    preview?.let(::File)
                        ?.let(Uri::fromFile) ?: Uri.EMPTY
                }
                g_2(
                    id = effectName,
                    type = 1001,
                    uri = effectUri,
                    preview = previewUri,
                    provider = effectProvider,
                    colorIndex = colorGenerator.pickIndex(effect.name),
                    isDownloading = effectName in downloadedIds
                )
            }


    /**
     * Results that are neither Success nor Failure, such as a loading state, are ignored; a
     * failure refreshes the checkable effects instead of replacing the list.
     */
    private val observer: Observer<Result<List<ArEffect>>> = Observer<Result<List<ArEffect>>> { result ->
        if (result is Result.Success) {
            setEffects(result.data)
        } else if (result is Result.Failure) {
            updateCheckableEffects()
        }
    }

    fun sendMaskEvent(eventName: String, maskName: String) {
        logAnalyticsEvent(eventName, maskName, "editor")
    }

    suspend fun downloadEffect(maskName: String, coroutineScope: CoroutineScope) {
        // add returns false when the name is already downloading, so a repeated request launches
        // no second download; the posted snapshot may also include names added by other callers in
        // the meantime.
        if (synchronized(inProgressNames) { inProgressNames.add(maskName) }) {
            synchronized(inProgressNames) { downloadedEffectIds.postValue(inProgressNames.toSet()) }
            // Runs the lookup and the repository download on the io dispatcher; this function
            // returns right after launching and does not wait for the result.
            coroutineScope.launch(CoroutineDispatchers.io) {
                // The name is looked up in the last successful list; a missing name is reported as
                // a download failure.
                val effect = currentEffects.firstOrNull { it.name == maskName }
                val result = if (effect == null) Result.Failure(EffectNotFoundException(maskName)) else arEffectsRepository.downloadEffect(effect)
                // The name is removed before the outcome is reported, so the item stops showing as
                // downloading whether the download failed or succeeded.
                synchronized(inProgressNames) {
                    inProgressNames.remove(maskName)
                    downloadedEffectIds.postValue(inProgressNames.toSet())
                }
                if (result is Result.Failure) {
                    // postValue is needed because this code runs off the main thread.
                    downloadError.postValue(Event(result.exception))
                } else {
                    sendMaskEvent("mask_downloaded", maskName)
                }
            }
        }
    }

    suspend fun prepareData() {
        // Runs on the main thread because LiveData.observeForever must be called there; loading is
        // requested before the observer is attached.
        withContext(Dispatchers.Main.immediate) {
            arEffectsRepository.loadEffects()
            effectsData.observeForever(observer)
        }
    }

    /**
     * Must be paired with prepareData, since an observer added with observeForever is never
     * removed automatically.
     */
    fun stopObserving() {
        effectsData.removeObserver(observer)
    }

    companion object
}
