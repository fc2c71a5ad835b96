package app.draft2

import analytics.AnalyticsEvent
import analytics.ExternalAnalyticsDispatcher
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.CheckableArEffect
import app.ui2.EffectSorter

/**
 * This view model provide effect list and current effect selection view (checking or unchecking specific effect).
 * It maps list of beauty effects to [CheckableArEffect] objects which contains effect and it
 * selection state.
 */
open class LutEffectsViewModel(
    private val context: Context,
    /**
     * ID of type of effect that this view model is related to.
     */
    val lutEffectTypeId: Int,
    private val colorFilterOrderProvider: EffectOrderProvider,
    private val externalSdkAnalyticsDispatcher: ExternalAnalyticsDispatcher
) {
    protected companion object

    private val effects: MutableList<ArEffect> = ArrayList()

    val checkableEffects: MutableLiveData<List<CheckableArEffect>> = MutableLiveData()
    val hasChanges: MutableLiveData<Boolean> = MutableLiveData()

    // Default effect of this type resets the selection
    private val defaultEffectLazy = lazy {
        // Created once, so every default reference is the same instance.
        ArEffect(typeId = lutEffectTypeId)
    }

    val defaultEffect: ArEffect
        get() = defaultEffectLazy.value

    /**
     * Currently selected effect.
     */
    var selectedEffect: ArEffect = defaultEffect
        /**
         * Starts at the default, so isSelectionChanged is false until something is selected.
         */
        private set

    /**
     * Check if selection has been changed (current effect is not default).
     * Result of checking.
     */
    val isSelectionChanged: Boolean
        get() = selectedEffect != defaultEffect

    fun logAnalyticsEvent(
        eventName: String,
        maskName: String,
        screen: String,
    ) = externalSdkAnalyticsDispatcher.dispatch(AnalyticsEvent(eventName, maskName, screen))

    /**
     * An entry is checked when it equals last. Downloading is matched by name, and a null list
     * means nothing is downloading.
     */
    fun mapToCheckableList(
        list: List<ArEffect>,
        last: ArEffect?,
        uncheckableEffect: ArEffect,
        downloadingEffects: List<String>? = null,
    ): List<CheckableArEffect> {
        val checkables = ArrayList<CheckableArEffect>()
        for (e in list) {
            checkables.add(
                CheckableArEffect(
                    effect = e,
                    isChecked = e == last,
                    isUncheckable = e == uncheckableEffect,
                    downloadingInProgress = downloadingEffects?.contains(e.name) ?: false,
                ),
            )
        }

        return checkables
    }

    /**
     * Uses postValue, so it may be called off the main thread. Several quick calls may reach
     * observers only as the last value.
     */
    fun updateCheckableEffects() {
        checkableEffects.postValue(
            mapToCheckableList(
                effects,
                selectedEffect,
                defaultEffect,
            )
        )
        hasChanges.postValue(isSelectionChanged)
    }

    /**
     * Unlike resetToDefault, this does not republish the lists.
     */
    fun resetSelection() {
        selectedEffect = defaultEffect
    }

    fun resetToDefault() {
        selectedEffect = defaultEffect
        updateCheckableEffects()
    }

    /**
     * Does not publish anything, so call updateCheckableEffects to refresh observers.
     */
    fun selectEffect(checkableEffect: CheckableArEffect) {
        selectedEffect = checkableEffect.effect
    }

    /**
     * Populate a list of ArEffect for the UI selection.
     *
     * @param effectsList List of effects obtained from the SDK.
     */
    fun setEffects(effectsList: List<ArEffect>) {
        // After this call the default effect is always first, ahead of the sorted effects.
        effects.clear()
        effects.add(defaultEffect)

        // Sorting matches the raw names against the order list before each name's first letter is
        // titlecased.
        effects.addAll(
            EffectSorter.sortByOrder(
                effectsList.filter { it.typeId == lutEffectTypeId },
                colorFilterOrderProvider.provide()
            ) { it.name }
                .map {
                    it.copy(
                        name = it.name.replaceFirstChar { t -> t.titlecase() }
                    )
                }
        )

        updateCheckableEffects()
    }

    /**
     * Change effect selections depending on current state of the view model.
     *
     * @param checkableEffect Effect, which was (in)checked.
     */
    fun toggleEffect(checkableEffect: CheckableArEffect) {
        // Toggling the checked effect reverts to the default, and toggling any other effect
        // selects it.
        selectedEffect = when {
            checkableEffect.isChecked -> defaultEffect
            else -> checkableEffect.effect
        }
        updateCheckableEffects()
    }
}
