/*
 * Keeps the editor's effect state in memory: one EffectStacks with visual, speed and autocut
 * stacks, a list of music effects, two volumes and an AutoCut flag. Most mutations through the
 * EditorHistory methods change the stacks or the list and then call the matching listener set
 * synchronously. Adding or removing speed effects reruns syncMusicEffects, which rebuilds the
 * music list against the current speed stack, so both listener sets fire. Volumes use -1f as
 * "unset", which lets loadFromSession read the session file only for values that callers have not
 * set since resetVolumes.
 */
package app.editor3

import android.os.ParcelUuid
import app.json.EditorSession
import app.json.SessionJsonSerializer
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import effect.timeline.EffectStacks
import effect.timeline.SpeedTimedEffect
import effect.timeline.TimedEffect
import effect.timeline.VisualTimedEffect
import java.util.Stack
import java.util.UUID
import mapping.EffectTextFormatter
import app.music.MusicEffect

/**
 * Holds the editor's timed effects and music effects.
 *
 * Notifies listeners when the effect stacks or the music effects change.
 *
 * @param sessionHelper helper for editor session file operations
 */
internal class EffectEditorState(
    sessionHelper: EditorSession
) : EditorHistory {

    //region Fields
    private var autoCutSession = false
    /**
     * Its file is read by loadFromSession and isCaptionsEnabled.
     */
    private val session = sessionHelper
    /**
     * Insertion-ordered sets call listeners in registration order, and registering the same
     * callback twice has no extra effect.
     */
    private val stateListeners = LinkedHashSet<(EffectStacks) -> Unit>()
    private val effectsListeners = LinkedHashSet<(List<MusicEffect>) -> Unit>()

    private val effectStacks = EffectStacks()
    /**
     * This list object is handed to effect listeners and returned by effectItems, so later changes
     * show through those references.
     */
    private val effects = mutableListOf<MusicEffect>()

    /**
     * -1f means "not set since reset". loadFromSession fills only unset values from the session file, so
     * values set earlier are kept. currentVideoVolume (videoVolume) is the video volume, currentAdditionalVolume (additionalVolume, setAdditionalSourceVolume) the added source's.
     */
    private var currentVideoVolume = -1f
    private var currentAdditionalVolume = -1f
    //endregion

    //region EditorHistory
    override fun resetVolumes() {
        currentVideoVolume = -1f
        currentAdditionalVolume = -1f
    }

    override val removedColorFilter: Boolean get() {
        // Reading this property has a side effect: it runs removeZeroTypeEffect and notifies state
        // listeners only when that call reports a removal.
        return if (effectStacks.removeZeroTypeEffect()) {
            notifyStateChanged(stateListeners, effectStacks)
            true
        } else {
            false
        }
    }

    override fun loadFromSession() {
        val editorEffects = SessionJsonSerializer.readEditorEffects(session.file)

        // Each volume is read from the session only when it is unset since reset.
        if (currentVideoVolume == -1f) {
            currentVideoVolume = editorEffects.videoVolume
        }

        if (currentAdditionalVolume == -1f) {
            setAdditionalSourceVolume(editorEffects.additionalSourceVolume)
        }

        // isAutoCutSession reports this flag. It is true only when the session file holds AutoCut's effects: the trimmer
        // writes its junctions' transitions there too, but only AutoCut writes its themes.
        setAutoCutSession(editorEffects.autoCutEffects.effects.isNotEmpty() && SessionJsonSerializer.readAutoCutThemes(session.file) != null)
    }

    override val hasAutocutEffects: Boolean get() {
        return effectStacks.autocutStack.isNotEmpty()
    }

    override val hasSpeedEffects: Boolean get() {
        return effectStacks.speedStack.isNotEmpty()
    }

    override val hasInteractionEffects: Boolean get() {
        return effectStacks.visualStack.any { it.drawable.type == 10 }
    }

    override val hasMaskEffects: Boolean get() {
        return effectStacks.visualStack.any {
            it.drawable.type == 4
        }
    }

    override val isAutoCutSession: Boolean get() {
        return autoCutSession
    }

    override val isVolumeChanged: Boolean get() {
        // Unset volumes also count as changed: right after resetVolumes both are -1f, so this
        // returns true until values are set.
        return videoVolume != 1.0f || additionalVolume != 1.0f
    }

    override val hasTextEffects: Boolean get() {
        return effectStacks.visualStack.any {
            it.drawable.type == 2
        }
    }

    override val hasStickerEffects: Boolean get() {
        return effectStacks.visualStack.any {
            it.drawable.type == 7
        }
    }

    override val hasBlurEffects: Boolean get() {
        return effectStacks.visualStack.any { it.drawable.type == 6 }
    }

    override val hasEffects: Boolean get() {
        return !effectStacks.isEmpty()
    }

    override fun isCaptionsEnabled(): Boolean {
        // Both must hold: a type-2 effect in the visual stack and a captions language recorded in
        // the session file.
        return hasTextEffects && SessionJsonSerializer.hasCaptionsLanguage(session.file)
    }

    override val hasColorFilter: Boolean get() {
        return effectStacks.visualStack.any {
            it.drawable.type == 0
        }
    }

    override fun hasObjectEffects(): Boolean {
        return effectStacks.visualStack.any {
            // Types 7, 2 and 10 count here, while fenneNorEffects also gathers type 6.
            it.drawable.type == 7
                    || it.drawable.type == 2
                    || it.drawable.type == 10
        }
    }

    override fun hasVisualEffects(): Boolean {
        return effectStacks.visualStack.any {
            it.drawable.type == 1
        }
    }

    override fun clear() {
        // setItems empties the music list and notifies music listeners before state listeners are
        // told.
        effectStacks.clear()
        setItems(emptyList())
        notifyStateChanged(stateListeners, effectStacks)
    }

    override fun clearAutocutEffects() {
        // No listener is notified here or in setTransitions.
        effectStacks.autocutStack.clear()
    }

    override fun addEffect(effect: TimedEffect<*>) {
        // A new type-0 effect first runs removeZeroTypeEffect without a separate notification, and
        // the single notification at the end covers both changes.
        if (effect.drawable.type == 0){
            effectStacks.removeZeroTypeEffect()
        }
        // Effects that are neither speed nor visual are not stored, but state listeners are still
        // notified.
        when (effect) {
            is SpeedTimedEffect -> {
                effectStacks.speedStack.push(effect)
                // Syncing after the push lets the formatting see the new speed effect.
                syncMusicEffects()
            }

            is VisualTimedEffect -> {
                effectStacks.visualStack.push(effect)
            }
        }
        notifyStateChanged(stateListeners, effectStacks)
    }

    override fun findEffect(uuid: UUID): TimedEffect<*>? {
        return effectStacks.findByUuid(uuid)
    }

    fun setAutoCutSession(isAutoCut: Boolean) {
        autoCutSession = isAutoCut
    }

    override fun setAdditionalSourceVolume(volume: Float) {
        currentAdditionalVolume = volume
    }

    override fun setTransitions(autocutEffects: List<VisualTimedEffect>) {
        effectStacks.autocutStack.clear()
        effectStacks.autocutStack.addAll(autocutEffects)
    }

    override var additionalVolume: Float
        get() = currentAdditionalVolume
        set(value) {
        currentAdditionalVolume = value
    }

    override fun applyEffects(effects: List<TimedEffect<*>>) {
        // Unlike addEffect, this skips the type-0 removal, syncs music at most once for the whole
        // batch and notifies state listeners once.
        effects.forEach { effect ->
            when (effect) {
                is SpeedTimedEffect -> effectStacks.speedStack.push(effect)
                is VisualTimedEffect -> effectStacks.visualStack.push(effect)
            }
        }
        if(effects.any { it is SpeedTimedEffect}){
            syncMusicEffects()
        }
        notifyStateChanged(stateListeners, effectStacks)
    }

    override fun addStateListener(callback: (EffectStacks) -> Unit) {
        stateListeners.add(callback)
    }

    override fun removeStateListener(callback: (EffectStacks) -> Unit) {
        stateListeners.remove(callback)
    }

    override fun addEffectsListener(callback: (List<MusicEffect>) -> Unit) {
        effectsListeners.add(callback)
    }

    override val stacks: EffectStacks get() {
        return effectStacks
    }

    override var effectItems: List<MusicEffect>
        get() {
        // Returns the live backing list, not a copy.
        return effects
    }
        set(value) = setItems(value)

    override val visualEffects: Stack<TimedEffect<*>> get() {
        return filterByType(effectStacks.visualStack, 1)
    }

    override val maskEffects: Stack<TimedEffect<*>> get() {
        return filterByType(effectStacks.visualStack, 4)
    }

    override val fenneNorEffects: Stack<TimedEffect<*>> get() {
        // Results are grouped by type in the order 7, 2, 6, 10, each group keeping its visual
        // stack order.
        return Stack<TimedEffect<*>>().apply {
            addAll(filterByType(effectStacks.visualStack, 7))
            addAll(filterByType(effectStacks.visualStack, 2))
            addAll(filterByType(effectStacks.visualStack, 6))
            addAll(filterByType(effectStacks.visualStack, 10))
        }
    }

    override val speedEffects: Stack<TimedEffect<*>> get() {
        // Only speed-stack entries whose drawable type is 3 are returned.
        return filterByType(effectStacks.speedStack, 3)
    }

    override var videoVolume: Float get() {
        return currentVideoVolume
    }
        set(value) { currentVideoVolume = value }


    override fun removeEffect(uuid: UUID): Boolean {
        // The kind is checked before removal, because afterwards findEffect can no longer see the
        // effect.
        val isSpeed = findEffect(uuid) is SpeedTimedEffect
        return if (effectStacks.removeByUuid(uuid)) {
            if (isSpeed) syncMusicEffects()
            notifyStateChanged(stateListeners, effectStacks)
            true
        } else {
            false
        }
    }

    /** Removes the music effects with the given uuid and notifies listeners if any were removed. */
    override fun removeMusicEffects(uuid: ParcelUuid): Boolean {
        // Returns true when at least one entry matched, so listeners hear only about real changes.
        val removed = effects.removeAll { it.uuid == uuid }
        if (removed) {
            notifyEffectsChanged(effectsListeners, effects)
        }
        return removed
    }

    override fun addItem(effect: MusicEffect) {
        // A music effect whose uuid already exists is replaced in place, keeping its position, and
        // otherwise it is appended.
        val index = effects.indexOfFirst { it.uuid == effect.uuid }
        if (index != -1) {
            effects[index] = effect
        } else {
            effects.add(effect)
        }
        notifyEffectsChanged(effectsListeners, effects)
    }

    override fun removeEffectsListener(callback: (List<MusicEffect>) -> Unit) {
        effectsListeners.remove(callback)
    }

    fun setItems(value: List<MusicEffect>) {
        effects.clear()
        effects.addAll(value)
        notifyEffectsChanged(effectsListeners, effects)
    }

    /** Removes the effects with the same uuid as [effect] and, if any were removed, adds [effect] again. */
    override fun replaceEffect(effect: TimedEffect<*>): Boolean {
        // The `||` short-circuits: once a visual match is removed, the speed stack is not
        // searched. The re-added effect goes on top of its stack through addEffect, not back to
        // its old position.
        val removed = effectStacks.visualStack.removeAll { it.uuid == effect.uuid } ||
                effectStacks.speedStack.removeAll { it.uuid == effect.uuid }
        if (removed) {
            addEffect(effect)
        }
        return removed
    }
    //endregion

    //region Private helpers
    private fun notifyStateChanged(
        listeners: Set<(EffectStacks) -> Unit>,
        stacks: EffectStacks
    ) {
        listeners.forEach { it(stacks) }
    }

    private fun notifyEffectsChanged(
        listeners: Set<(List<MusicEffect>) -> Unit>,
        effects: List<MusicEffect>
    ) {
        listeners.forEach { it(effects) }
    }

    private fun syncMusicEffects() {
        // Only EditorMusicEffect items are kept, and any other MusicEffect is dropped. Each kept
        // item is reformatted against the current speed stack, and setItems replaces the list and
        // notifies music listeners.
        val formatted = effects
            .filterIsInstance<EditorMusicEffect>()
            .map { EffectTextFormatter.format(it, effectStacks.speedStack) }
        setItems(formatted)
    }

    /** Collects the effects of [source] whose drawable has the given type. */
    private fun filterByType(
        source: Stack<out TimedEffect<*>>,
        type: Int
    ): Stack<TimedEffect<*>> {
        // A fresh Stack holds the matches, so pushing to or popping from the result leaves
        // effectStacks unchanged.
        val result = Stack<TimedEffect<*>>()
        source.forEach { effect ->
            if (effect.drawable.type == type) result.push(effect)
        }
        return result
    }
    //endregion
}
