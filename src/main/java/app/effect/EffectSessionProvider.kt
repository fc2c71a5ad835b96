/*
 * Creates EffectSession objects for a frame size; readiness follows whether the effect player
 * holder is enabled.
 */
package app.effect

import android.util.Size
import app.effects2.EffectPlayerHolder
import app.effects2.MediaSizeResolver
import app.render.RenderMode
import kotlin.math.min

class EffectSessionProvider(
    private val effectPlayerProvider: EffectPlayerHolder,
    private val mediaSizeResolver: MediaSizeResolver
) : MaskFactory {

    override val isReady: Boolean
        get() = effectPlayerProvider.isEnabled()

    /**
     * The session gets the smaller side of the frame; for example, 1920x1080 passes 1080.
     */
    override fun createSession(w: Int, h: Int, consistencyMode: RenderMode): EffectSession {
        return EffectSession(
            effectPlayerProvider.createEffectSize(Size(w, h)),
            mediaSizeResolver,
            min(w, h),
            consistencyMode
        )
    }
}
