/*
 * Wraps a transition VideoEffect as a TransitionEffectProvider. Resource IDs are looked up by
 * names built from the effect's identifier, with defaults as fallback. provide builds a drawable
 * by reflection and passes the stored duration.
 */
package com.fenriro.sdk.effects.ve.transitions

import android.content.Context
import com.fenriro.sdk.core.effects.EffectDrawable
import effects.DefaultDrawableRes
import effects.DefaultStringRes
import effects.VideoEffect
import app.ui2.findResourceId

class TransitionEffectProviderImpl(context: Context, private val duration: Float, private val effect: VideoEffect<out BaseTransitionEffectDrawable>) : TransitionEffectProvider<EffectDrawable> {

    override val clazz: Class<out EffectDrawable> = effect.clazz as Class<EffectDrawable>
    /**
     * Thumbnail and icon use different name prefixes, so one can exist without the other.
     */
    override val thumbRes: Int = context.findResourceId("ic_transition_thumb_" + effect.resourceIdentifier, "drawable") ?: DefaultDrawableRes
    override val iconRes: Int = context.findResourceId("ic_transition_" + effect.resourceIdentifier, "drawable") ?: DefaultDrawableRes
    override val titleRes: Int = context.findResourceId("transition_effect_" + effect.resourceIdentifier, "string") ?: DefaultStringRes
    override val id: String = effect.resourceIdentifier

    // Every constructor parameter must be a float and receives the duration.
    override fun provide(): EffectDrawable {
        // Only the first public constructor is used. A no-argument constructor gets an empty array
        // and is still called.
        return effect.clazz.constructors
                .first()
                .let { constructor ->
                    constructor.parameterTypes
                            .map { parameter ->
                                if (parameter == Float::class.javaPrimitiveType) {
                                    // For example, a constructor (Float, Float) with a duration of
                                    // 1.5 receives 1.5 for both arguments.
                                    duration
                                } else {
                                    // This is thrown while the arguments are being built, before
                                    // any instance is created.
                                    throw IllegalArgumentException("Not supported constructor!")
                                }
                            }
                            .toTypedArray()
                            .let { args ->
                                constructor.newInstance(*args)
                            }

                } as EffectDrawable
    }
}
