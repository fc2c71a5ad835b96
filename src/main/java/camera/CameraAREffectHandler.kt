/*
 * Manages the camera's AR mask list and applies the chosen mask through the SDK manager, on top of
 * the color-filter view model it extends. prepareData subscribes to the repository's effects
 * stream and starts a load. Each successful result rebuilds effectsOnScreen (default entry first,
 * then licensed masks in the configured order) and posts a checkable list for the UI. Taps go
 * through selectCheckableEffect or selectEffect, which update currentEffect and then either apply
 * the effect with a listener or clear the player. Activation posts a provider into
 * actionDataState, which applyBackground later reads. State reaches the UI through LiveData
 * fields, and release must follow prepareData to drop the forever observer.
 */
package camera

import analytics.ExternalAnalyticsDispatcher
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.net.toUri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import camera.capture.SdkManagerProvider
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.b_2
import com.fenriro.sdk.core.effects.e_2
import app.config.LicenseController
import app.draft2.EffectOrderProvider
import app.draft2.LutEffectsViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.effects.media.BaseEffectProvider
import app.effects.media.BackgroundSource
import app.effects.media.EffectProviderFactory
import app.effects.media.SimpleEffectProvider
import app.effects2.EffectActivationListener
import app.alvevo.EffectNotFoundException
import app.alvevo.repository.ArEffectsRepository
import app.result.Result
import app.ui2.EffectSorter.sort
import app.ui.Event

class CameraAREffectHandler(
    context: Context,
    private val sdkManagerProvider: SdkManagerProvider,
    private val maskEffectsAssetsPath: String?,
    private val maskBeauty: String?,
    private val arEffectsRepository: ArEffectsRepository,
    private val ioDispatcher: CoroutineDispatcher,
    colorFilterOrderProvider: EffectOrderProvider,
    private val maskOrderProvider: EffectOrderProvider,
    private val effectPlayerActionDataManager: EffectProviderFactory,
    externalSdkAnalyticsDispatcher: ExternalAnalyticsDispatcher
) : LutEffectsViewModel(context, 1000, colorFilterOrderProvider, externalSdkAnalyticsDispatcher) {
    /**
     * One-shot toggle flag. setValue writes to it, so it is only changed on the main thread.
     */
    private val checkedState: MutableLiveData<Event<Boolean>> = MutableLiveData()
    /**
     * Checkable items built from effectsOnScreen, re-posted on every updateEffectList call.
     */
    private val effectsList: MutableLiveData<List<e_2>> = MutableLiveData()
    /**
     * True while currentEffect is not the default entry. Every reset path sets it to false.
     */
    private val changedState: MutableLiveData<Boolean> = MutableLiveData()
    private val errorState: MutableLiveData<Event<Exception>> = MutableLiveData()

    /**
     * Starts as false, so observers see "not loading" before any effect is applied.
     */
    private val loadingColorFilterState: MutableLiveData<Event<Boolean>> = MutableLiveData(Event(false))

    /**
     * Holds the provider for the last activated effect. resetEffect replaces it with an empty one,
     * so applyBackground never acts on an effect that was cleared.
     */
    private val actionDataState = MutableLiveData<BaseEffectProvider>()

    /**
     * Mirrors hasMasks() after each list update. It starts false until the repository delivers
     * masks.
     */
    private val effectsAvailable = MutableLiveData(false)

    /**
     * Placeholder "no mask" entry. It has no name or uri of its own, only the mask type id, and it
     * is always first in effectsOnScreen.
     */
    private val defaultMaskEffect by lazy { ArEffect(typeId = CAMERA_MASK_TYPE) }

    private val effectsOnScreen: MutableList<ArEffect> = mutableListOf()
    /**
     * Names of masks whose download is in flight. downloadEffect adds a name before launching and
     * removes it on either result, so each name starts at most one download at a time.
     */
    private val downloadingNames: MutableList<String> = mutableListOf()

    /**
     * Beauty mask found by name in the last repository result. It stays null until a successful
     * load.
     */
    private var maskEffect: ArEffect? = null

    private var currentEffect: ArEffect = defaultMaskEffect

    /**
     * Created on first use, without synchronization. The same instance is passed to every
     * applyEffect call.
     */
    private val activatedEffectListener: ActivatedEffectListener by lazy(LazyThreadSafetyMode.NONE) {
        ActivatedEffectListener()
    }

    /**
     * Registered with observeForever in prepareData and removed in release. On failure it still
     * calls updateEffectList, so the UI gets a list state based on the previous screen contents.
     */
    private val onRepositoryResult: Observer<Result<List<ArEffect>>> = Observer { result ->
        when (result) {
            is Result.Success -> {
                setEffects(result.data)
                setCameraEffects(result.data)
            }
            is Result.Failure -> {
                errorState.postValue(Event(result.exception))
                updateEffectList()
            }
        }
    }

    private fun getEffectsLiveData(): LiveData<Result<List<ArEffect>>> =
        arEffectsRepository.observeEffects()

    private fun clearText() {
        sendText("", 0)
    }

    /**
     * Set new effects set to the list.
     *
     * @param effectsList - new effects set provided by repository.
     */
    private fun setCameraEffects(effectsList: List<ArEffect>) {
        // Looked up in the full list before filtering, so the beauty mask is kept for applyMask
        // even though filterEffects drops it from the screen list.
        maskEffect = effectsList.find { it.name == maskBeauty }

        effectsOnScreen.clear()
        effectsOnScreen.add(defaultMaskEffect)
        // Masks are sorted by name against maskOrderProvider's order. The default entry is added
        // first, so it is never part of the sort.
        val arEffects = filterEffects(effectsList)
        val sortedArEffects = sort(arEffects, maskOrderProvider.provide()) {
            it.name
        }
        effectsOnScreen.addAll(sortedArEffects)

        updateEffectList()
    }

    /**
     * Update current state of the effects list with checked items and item-downloading flags.
     */
    private fun updateEffectList() {
        val default = defaultMaskEffect
        // Combines the screen list, the current selection and the in-flight download names into
        // per-item checked and downloading flags. postValue makes this callable from the download
        // coroutine.
        val mapped = mapToCheckableList(effectsOnScreen, currentEffect, default, downloadingNames)
        effectsList.postValue(mapped)
        effectsAvailable.postValue(hasMasks())
    }

    /**
     * Keep only mask effects that are not the beauty mask and are allowed by the license.
     */
    private fun filterEffects(list: List<ArEffect>): List<ArEffect> {
        // Example: with maskBeauty "Beauty", the masks "Beauty", "Cat" and "Background" plus a
        // non-mask effect give ["Cat"], and "Background" is kept too if the license supports
        // background separation.
        return list.mapNotNull {
            if (it.typeId == CAMERA_MASK_TYPE && it.name != maskBeauty && isAllowed(it)) it else null
        }
    }

    private fun isBackground(it: ArEffect): Boolean {
        return it.name == "Background"
    }

    // The background effect is shown only when the license allows it.
    private fun isAllowed(it: ArEffect): Boolean {
        // Every non-background effect passes this check.
        return !isBackground(it) || LicenseController.license.supportsBgSeparation
    }

    /**
     * Select effect by uri and apply it to the EffectPlayer:
     *  - if checked effect isn't default - add it to the EffectPlayer;
     *  - otherwise - clear EffectPlayer stage.
     *
     * @param effect - selected effect (AR Mask with needed resources).
     */
    fun selectEffect(effect: ArEffect) {
        // The selection is stored before any check, so sendText and hasChanges follow it even if
        // applying fails below.
        currentEffect = effect
        val uri = effect.uri.toUri()
        if (uri == Uri.EMPTY) {
            // An empty uri is the default entry, which only clears the player.
            resetEffect()
        } else if (!sdkManagerProvider.provide().canApply(uri)) {
            // The player refuses an effect whose folder is gone: none is on, none is checked (once
            // the tap's own check has run on the main thread) and the screen shows why.
            resetEffect()
            errorState.postValue(Event(EffectNotFoundException(effect.name)))
            // Runs on the main thread after the tap's own list update, so the default entry ends
            // up checked. The early return skips changedState, which resetEffect has already set
            // to false.
            Handler(Looper.getMainLooper()).post { currentEffect = defaultMaskEffect; updateEffectList() }
            return
        } else {
            if (effectPlayerActionDataManager.isEffectAvailable(effect)) {
                sdkManagerProvider.provide().applyEffect(effect.uri, activatedEffectListener)
                // Only in this branch is the loading flag set from canApply; every other branch
                // leaves it false through resetEffect.
                updateLoadingColorFilterState(effect)
            } else {
                resetEffect()
                Log.w(
                    TAG,
                    "Feature ${effect.name} is not allowed in your plan. Please contact Fenriro sales manager"
                )
            }
        }
        // True only when currentEffect is not the default entry. This includes a plan-restricted
        // effect, which stays current even though the player was cleared.
        changedState.postValue(!(currentEffect == defaultMaskEffect))
    }

    /**
     * Send text to the EffectPlayer with current AR Mask.
     *
     * @param text - text which we have to send to the EffectPlayer.
     */
    fun sendText(text: String, effectIndex: Int) {
        // Text goes to the currently selected effect. effectIndex selects its target inside that
        // effect; clearText uses index 0.
        sdkManagerProvider.provide().sendEffectText(currentEffect.uri.toUri(), text, effectIndex)
    }

    /**
     * Reset the effect when the current one is the beauty mask or the default effect.
     */
    fun resetIfDefault() {
        // Covers both the beauty mask and the empty default entry.
        if (currentEffect == maskEffect || currentEffect == defaultMaskEffect) {
            resetEffect()
        }
    }

    /**
     * Reset current mask and set it to the default one.
     */
    fun clearMask() {
        // The effect path is cleared before resetToDefault runs.
        sdkManagerProvider.provide().setEffectPath(null)
        resetToDefault()
    }

    /**
     * Post an empty action data state and clear the current effect.
     */
    fun resetEffect() {
        // Leaves currentEffect unchanged; callers that need the default selection set it
        // themselves.
        actionDataState.postValue(SimpleEffectProvider(b_2()))
        sdkManagerProvider.provide().clearEffect()
        changedState.postValue(false)
        loadingColorFilterState.postValue(Event(false))
    }

    fun logCameraEvent(eventName: String, maskName: String) {
        logAnalyticsEvent(eventName, maskName, SCREEN)
    }

    /**
     * Download chosen mask in order to use it in EffectPlayer later.
     *
     * @param checkableArEffect - mask to download.
     */
    fun downloadEffect(checkableArEffect: e_2, coroutineScope: CoroutineScope) {
        // A repeated tap on a mask that is already downloading does nothing, because names are the
        // de-duplication key.
        if (!downloadingNames.contains(checkableArEffect.a().name)) {
            downloadingNames.add(checkableArEffect.a().name)
            updateEffectList() // Update list's item
            coroutineScope.launch() {
                when (val downloadResult = arEffectsRepository.downloadEffect(checkableArEffect.a())) {
                    is Result.Success -> {
                        downloadingNames.remove(checkableArEffect.a().name)
                        logCameraEvent(
                            "mask_downloaded",
                            checkableArEffect.a().name
                        )
                        // Applies the download only if that mask is still current, meaning it was
                        // tapped and not replaced while downloading. The repository's returned
                        // effect is used, not the list item.
                        if (currentEffect.name == checkableArEffect.a().name) {
                            resetCheckedState()
                            logCameraEvent(
                                "mask_applied",
                                checkableArEffect.a().name
                            )
                            selectEffect(downloadResult.data)
                        }
                    }
                    is Result.Failure -> {
                        downloadingNames.remove(checkableArEffect.a().name)
                        // Errors are posted, not thrown. The list is refreshed so the item loses
                        // its downloading flag.
                        errorState.postValue(Event(downloadResult.exception))
                        // Update list's item
                        updateEffectList()
                    }
                }
            }
        }
    }

    /* Getters */

    fun getCheckedState(): MutableLiveData<Event<Boolean>> = checkedState

    fun isEffectPlayerReady(): Boolean = sdkManagerProvider.provide().isPlayerReady()

    fun getEffectsList(): MutableLiveData<List<e_2>> = effectsList

    fun getActionDataState(): MutableLiveData<BaseEffectProvider> = actionDataState

    fun getErrorState(): MutableLiveData<Event<Exception>> = errorState

    fun getChangedState(): MutableLiveData<Boolean> = changedState

    fun getEffectsAvailable(): MutableLiveData<Boolean> = effectsAvailable

    /**
     * True when the list holds a mask besides the default entry.
     */
    fun hasMasks(): Boolean = effectsOnScreen.any { it != defaultMaskEffect }

    fun logRecordingStarted(effectKeys: List<String>) {
        effectKeys.forEach { logCameraEvent("recording_started", it) }
    }

    suspend fun applyBackground(source: BackgroundSource) {
        // Returns without action until a provider has been posted. postValue is delivered later,
        // so a just-activated effect may not be visible here yet.
        val provider = actionDataState.value ?: return
        invokeEffectPlayerMethod(provider.onActivate(source))
    }

    /**
     * @return names of the default and ordered effects followed by the remaining effects
     * sorted by the selector.
     */
    fun getCheckedEffectNames(selector: (e_2) -> Boolean): List<String> {
        val items = effectsList.value ?: return emptyList()
        val effectIdsList = mutableListOf<String>()
        // Seeds the result with the default name and the configured order, so these always lead,
        // even when an ordered name is not in the current list.
        val checkedItems = mutableListOf(defaultMaskEffect.name)
        checkedItems += maskOrderProvider.provide()
        effectIdsList += checkedItems
        // Example: default name d, order ["A","B"], items d, A, X, Y with the selector true only
        // for Y give [d, A, B, Y, X].
        return items
            // Take only non-standard effects.
            .filter { it.a().name !in checkedItems }
            .sortedWith(EffectComparator(selector))
            .map { it.a() }
            .map(ArEffect::name)
            .toCollection(effectIdsList)
    }

    /**
     * Runs on ioDispatcher and passes each string to the effects manager's remove.
     */
    suspend fun invokeEffectPlayerMethod(actionDataList: List<String>) {
        return withContext(ioDispatcher) {
            actionDataList.forEach { actionData ->
                sdkManagerProvider.provide().getEffectsManager().remove(actionData)
            }
        }
    }

    fun hasChanges(): Boolean =
        currentEffect != defaultMaskEffect

    /**
     * Must be paired with release, since observeForever keeps this handler registered with no
     * lifecycle owner. The load result arrives through onRepositoryResult, not through this
     * coroutine.
     */
    fun prepareData(coroutineScope: CoroutineScope) {
        resetSelection()
        getEffectsLiveData().observeForever(onRepositoryResult)
        coroutineScope.launch() {
            arEffectsRepository.loadEffects()
        }
    }

    fun release() {
        // Drops the repository observer and releases the factory's resources.
        getEffectsLiveData().removeObserver(onRepositoryResult)
        effectPlayerActionDataManager.release()
    }

    /**
     * Uses setValue, so it must be called on the main thread. It also returns the selection to the
     * default entry.
     */
    fun setCheckedState(checked: Boolean) {
        currentEffect = defaultMaskEffect
        checkedState.value = Event(checked)
        changedState.value = false
        updateEffectList()
    }

    fun setCurrentEffect(checkableEffect: e_2) {
        currentEffect = checkableEffect.a()
    }

    private class EffectComparator(
        private val selector: (e_2) -> Boolean
    ) : Comparator<e_2> {
        override fun compare(o1: e_2, o2: e_2): Int {
            // The arguments are swapped, so items for which the selector is true sort before false
            // ones. Example: true for o1 and false for o2 gives compareValues(false, true) = -1,
            // so o1 comes first. Ties keep their list order because the sort is stable.
            return compareValues(selector(o2), selector(o1))
        }
    }

    /* Internal functions */

    /**
     * Reset the checked state if it is set.
     */
    private fun resetCheckedState() {
        // Writes only when the flag is currently true, so observers get no redundant false event.
        if (checkedState.value?.peekContent() == true) {
            checkedState.value = Event(false)
        }
    }

    private fun updateLoadingColorFilterState(effectInfo: ArEffect) {
        val canApply = sdkManagerProvider.provide().canApply(effectInfo.uri.toUri())
        loadingColorFilterState.postValue(Event(canApply))
        if (canApply) {
            // When the new effect can be applied, any leftover text is cleared with an empty
            // string at index 0.
            clearText()
        }
    }

    fun selectCheckableEffect(checkableEffect: e_2) {
        // The previous selection's name is captured before it is overwritten, for the cancel log
        // below.
        val effectName: String = currentEffect.name
        // A false b() makes the item's effect current; a true one falls back to the default entry.
        if (!checkableEffect.b()) {
            currentEffect = checkableEffect.a()
            resetCheckedState()
        } else {
            currentEffect = defaultMaskEffect
        }
        if (effectName.isNotEmpty()) {
            val maskUri = checkableEffect.a().uri.toUri()
            // Example: with "Cat" selected, tapping an item with an empty uri logs "mask_canceled"
            // for "Cat".
            if (maskUri == Uri.EMPTY) {
                logCameraEvent("mask_canceled", effectName)
            }
        }
        updateEffectList()
    }

    inner class ActivatedEffectListener : EffectActivationListener {
        override fun onEffectActivated(effectPath: String) {
            // May be called off the main thread, so the provider is posted rather than set.
            actionDataState.postValue(createActionData(effectPath))
        }
    }

    private fun createActionData(effectPath: String): BaseEffectProvider {
        // Looks up the activated effect's info by path and asks the factory for a matching
        // provider.
        val effectInfo = sdkManagerProvider.provide().getEffectsManager().getEffectInfo(effectPath)
        return effectPlayerActionDataManager.createProvider(effectInfo)
    }

    fun toggleChecked(): Boolean {
        // A missing or false state counts as unchecked, so the first call returns true.
        val checked = checkedState.value?.peekContent() != true
        setCheckedState(checked)
        return checked
    }

    fun applyMask() {
        // Apply the beauty mask only when both the mask name and the assets path are configured.
        if (!maskBeauty.isNullOrBlank()) {
            if (!maskEffectsAssetsPath.isNullOrBlank()) {
                // Does nothing until a repository load has found the beauty mask.
                maskEffect?.let {
                    sdkManagerProvider.provide().applyEffect(it.uri, activatedEffectListener)
                }
            }
        }
    }

    fun setMaskPath(maskPath: String?) {
        // Null and "" both clear the mask; any other string is passed on as the effect path.
        if (maskPath.isNullOrEmpty()) {
            clearMask()
        } else {
            sdkManagerProvider.provide().setEffectPath(maskPath)
        }
    }

    fun setIntensity(intensity: Float) {
        sdkManagerProvider.provide().setEffectIntensity(intensity)
    }

    companion object {
        private const val TAG = "BaseArEffectHandler"
        private const val SCREEN = "camera"
        /**
         * Type id shared by the default entry and the mask filter.
         */
        private const val CAMERA_MASK_TYPE = 1001
    }
}
