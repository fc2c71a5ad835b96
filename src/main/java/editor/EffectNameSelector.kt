/*
 * Gives each effect's title as the key for name-based sorting.
 */
package editor

import com.fenriro.sdk.core.effects.g_2 as Effect

object EffectNameSelector : Function1<Effect, String> {
    override fun invoke(effect: Effect): String {
        return effect.title()
    }
}
