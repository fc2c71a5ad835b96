/*
 * Pairs a transition's effect provider with whether the transition is valid.
 */
package app.transitions

import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider

data class TransitionData(val type: TransitionEffectProvider<*>, val isValid: Boolean)
