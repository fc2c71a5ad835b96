/*
 * Adapts a VideoEffect into an EffectItem by finding its name, icon and color resources from names
 * built on its resourceIdentifier, falling back to defaults when one is absent, and building new
 * effect instances by reflection.
 */
package effects2

import android.content.Context
import app.ui2.UriFileOpener
import com.fenriro.sdk.core.effects.EffectDrawable
import effects.DefaultColorRes
import effects.DefaultIconRes
import effects.DefaultNameRes
import effects.VideoEffect
import effects.EffectItem

class EffectItemProvider(
    context: Context,
    private val effect: VideoEffect<out BaseEffect>
) : EffectItem<EffectDrawable> {
    override val clazz = effect.clazz as Class<EffectDrawable>

    /**
     * For identifier "blur" this looks up the string "time_effect_blur".
     */
    override val nameRes: Int = UriFileOpener.findResourceId(
        context, "time_effect_${effect.resourceIdentifier}", "string"
    ) ?: DefaultNameRes

    override val iconRes: Int = UriFileOpener.findResourceId(
        context, "ic_time_effect_${effect.resourceIdentifier}", "drawable"
    ) ?: DefaultIconRes

    override val colorRes: Int = UriFileOpener.findResourceId(
        context, "time_effect_color_${effect.resourceIdentifier}", "color"
    ) ?: DefaultColorRes

    override val id = effect.resourceIdentifier

    /**
     * Uses the first declared constructor and passes no arguments, so that constructor must take
     * none; first() throws if the class has no constructors.
     */
    override fun provide(): EffectDrawable = effect.clazz.constructors.first().newInstance() as EffectDrawable
}
