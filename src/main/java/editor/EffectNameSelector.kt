package editor

import com.fenriro.sdk.core.effects.Effect

object EffectNameSelector : Function1<Effect, String> {
    /**
     * This key matches effects against the fixed name order.
     */
    override fun invoke(effect: Effect): String {
        return effect.name
    }
}
