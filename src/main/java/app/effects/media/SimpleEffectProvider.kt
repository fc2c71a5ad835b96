package app.effects.media

import com.fenriro.sdk.core.effects.b_2

/**
 * [BaseEffectProvider] that only supplies its effect info and keeps the default commands.
 */
class SimpleEffectProvider(
    override val effectInfo: b_2,
) : BaseEffectProvider()
