/*
 * An immutable bundle of the editor's effects grouped by kind, where every list defaults to empty
 * so callers pass only the kinds they have.
 */
package app.editor3

import com.fenriro.sdk.core.effects.h_2
import com.fenriro.sdk.core.effects.k_2
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import effects.EffectItem

data class EditorEffects(
    val visual: List<EffectItem<h_2>> = emptyList(),
    val time: List<EffectItem<h_2>> = emptyList(),
    val equalizer: List<EffectItem<k_2>> = emptyList(),
    val transitions: List<TransitionEffectProvider<h_2>> = emptyList()
)
