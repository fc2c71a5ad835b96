/*
 * Wraps an equalizer VideoEffect as an EffectItem. Resource IDs are found by names built from the
 * effect's identifier, with defaults as fallback. Each provide call builds a new instance by
 * reflection.
 */
package com.fenriro.sdk.effects.ve.equalizer

import android.content.Context
import com.fenriro.sdk.core.effects.EqualizerEffect
import effects.DefaultDrawableRes
import effects.DefaultStringRes
import effects.VideoEffect
import effects.EffectItem
import app.ui2.findResourceId

class EqualizerEffectProvider(
    context: Context,
    private val effect: VideoEffect<out BaseEqualizerEffect>
) : EffectItem<EqualizerEffect> {

    override val id: String = effect.resourceIdentifier
    override val clazz: Class<EqualizerEffect> = effect.clazz as Class<EqualizerEffect>
    /**
     * If no string named equalizer_effect_ plus the identifier exists, the default string is used.
     */
    override val nameRes: Int = context.findResourceId("equalizer_effect_" + effect.resourceIdentifier, "string") ?: DefaultStringRes
    override val iconRes: Int = context.findResourceId("ic_equalizer_effect_" + effect.resourceIdentifier, "drawable") ?: DefaultDrawableRes
    override val colorRes: Int = android.R.color.transparent

    override fun provide(): EqualizerEffect {
        // Takes the first public constructor and passes no arguments, so a constructor with
        // parameters makes this call throw. The base-class license check also runs here.
        return effect.clazz.constructors.first().newInstance() as EqualizerEffect
    }
}
