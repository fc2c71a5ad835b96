package app.editor3

import android.os.ParcelUuid
import effect.timeline.EffectStacks
import effect.timeline.TimedEffect
import effect.timeline.VisualTimedEffect
import app.music.MusicEffect
import java.util.Stack
import java.util.UUID

/**
 * Holds the editor's effect stacks and music effects and lets callers observe them.
 */
interface EditorHistory {
    fun addEffect(effect: TimedEffect<*>)

    fun clear()

    fun clearAutocutEffects()

    /**
     * High-level state checks for the editor.
     */
    object EditorStateChecks {

        // True when any of these effects is held. Checks short-circuit left to right, so
        // later getters run only when earlier ones are false.
        val EditorHistory.isActive: Boolean
            get() = hasInteractionEffects || hasSpeedEffects || hasColorFilter || hasObjectEffects() || hasTextEffects
    }

    fun setTransitions(transitions: List<VisualTimedEffect>)

    fun setAdditionalSourceVolume(volume: Float)

    fun applyEffects(effects: List<TimedEffect<*>>)

    /**
     * Returns the list of audio items in the session.
     */
    var effectItems: List<MusicEffect>

    fun addEffectsListener(onUpdate: (List<MusicEffect>) -> Unit)

    // region Core State
    fun removeEffectsListener(onUpdate: (List<MusicEffect>) -> Unit)

    fun addStateListener(onUpdate: (EffectStacks) -> Unit)

    fun removeStateListener(onUpdate: (EffectStacks) -> Unit)

    val isAutoCutSession: Boolean
    val hasSpeedEffects: Boolean
    var additionalVolume: Float
    val removedColorFilter: Boolean
    val hasAutocutEffects: Boolean

    val hasColorFilter: Boolean

    val hasTextEffects: Boolean
    // endregion

    val stacks: EffectStacks
    val speedEffects: Stack<TimedEffect<*>>

    // region History State
    val visualEffects: Stack<TimedEffect<*>>
    val maskEffects: Stack<TimedEffect<*>>

    fun hasObjectEffects(): Boolean

    fun hasVisualEffects(): Boolean

    // Audio
    fun addItem(item: MusicEffect)

    fun resetVolumes()
    /**
     * Takes a java.util.UUID; removeMusicEffects below takes a ParcelUuid.
     */
    fun removeEffect(uuid: UUID): Boolean
    fun replaceEffect(effect: TimedEffect<*>): Boolean

    fun findEffect(uuid: UUID): TimedEffect<*>?

    fun loadFromSession()

    fun removeMusicEffects(uuid: ParcelUuid): Boolean

    val isVolumeChanged: Boolean

    var videoVolume: Float

    val hasBlurEffects: Boolean

    val hasMaskEffects: Boolean

    val hasStickerEffects: Boolean

    val hasInteractionEffects: Boolean

    val hasEffects: Boolean

    val fenneNorEffects: Stack<TimedEffect<*>>

    // Which effects the editor holds, as its action buttons show them, by drawable type.
    fun isEffectsEnabled(): Boolean = hasColorFilter
    fun isMasksEnabled(): Boolean = hasMaskEffects
    fun isTextEnabled(): Boolean = hasTextEffects
    fun isStickersEnabled(): Boolean = hasStickerEffects
    fun hasAnimation(): Boolean = isVolumeChanged
    fun isBlurEnabled(): Boolean = hasBlurEffects
    fun isVoiceOverEnabled(): Boolean = hasInteractionEffects
    fun isCaptionsEnabled(): Boolean
    fun isTransitionsEnabled(): Boolean = hasVisualEffects()
}
