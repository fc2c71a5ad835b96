/*
 * Factory that hides the concrete provider behind the EffectsProvider interface.
 */
package app.timeline2

import com.fenriro.sdk.core.effects.k_2
import effects.EffectItem

fun createEqualizerProvider(
    equalizerEffects: List<EffectItem<k_2>>
): EffectsProvider {
    return EqualizerEffectsProvider(equalizerEffects)
}
