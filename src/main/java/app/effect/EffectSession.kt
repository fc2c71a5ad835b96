package app.effect

import app.effects2.EffectPlayer2
import app.effects2.MediaSizeResolver
import app.render.RenderMode
import com.fenriro.sdk.core.AspectRatio

/**
 * Renders AR masks through its own effect player, in the given consistency mode. The effect is
 * sized from the shorter side of the output.
 */
class EffectSession(
    val player: EffectPlayer2,
    private val mediaSizeResolver: MediaSizeResolver,
    size: Int,
    consistencyMode: RenderMode
) : MaskRenderer {

    init {
        player.setRenderMode(consistencyMode)
        updateSize(size)
    }

    override fun updateSize(size: Int) {
        val effectSize = mediaSizeResolver.resolveSizeForValue(size, AspectRatio(1.0))
        player.setEffectSize(effectSize.width, effectSize.height)
    }

    override fun release() {
        player.release()
    }
}
