/*
 * Wraps a VideoEffect as a pickable item: it finds name, icon and colour resources by the effect's
 * identifier, falls back to defaults, and builds a fresh drawable on each request.
 */
package com.fenriro.sdk.effects.ve.visual

import android.content.Context
import app.ui2.findResourceId
import com.fenriro.sdk.core.effects.EffectDrawable
import effects.DefaultColorRes
import effects.DefaultIconRes
import effects.DefaultNameRes
import effects.EffectItem
import effects.VideoEffect

class FxEffectProvider(
    context: Context,
    private val effect: VideoEffect<out BaseVisualEffectDrawable>
) : EffectItem<EffectDrawable> {
    override val id: String = effect.resourceIdentifier
    override val clazz: Class<out EffectDrawable> = effect.clazz
    /**
     * For an id of x this looks up the string visual_effect_x; when none exists DefaultNameRes is
     * used.
     */
    override val nameRes: Int = context.findResourceId("visual_effect_$id", "string") ?: DefaultNameRes
    override val iconRes: Int = context.findResourceId("ic_visual_effect_$id", "drawable") ?: DefaultIconRes
    override val colorRes: Int = context.findResourceId("visual_effect_color_$id", "color") ?: DefaultColorRes

    /**
     * Reflection needs a public no-argument constructor on clazz, otherwise this throws.
     */
    override fun provide(): EffectDrawable = effect.clazz.getConstructor().newInstance()
}
