/*
 * Supplies fixed-size effect players. The default player is sized from the hardware-chosen record
 * resolution and the current aspect ratio, and is built once on first access. createEffectSize
 * builds a new player for any size.
 */
package app.effects2

import android.util.Size
import app.effects.media.AspectRatioProvider
import com.fenriro.sdk.core.effects.FixedSizeEffectPlayer

internal class AspectRatioMediaSource(
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
) : EffectPlayerHolder {
    /**
     * False: this holder does not manage player resources itself, so release has nothing to free.
     */
    override fun isEnabled() = false
    override fun release() = Unit

    /**
     * Resolved only on first access. Later aspect ratio changes are not reflected. Mode NONE means
     * first access must not race across threads.
     */
    private val defaultPlayer: EffectPlayer2 by lazy(LazyThreadSafetyMode.NONE) {
        val resolution = mediaResolutionProvider.recordResolution
        val size = mediaSizeResolver.resolveSize(resolution, aspectRatioProvider.provide())
        FixedSizeEffectPlayer(size)
    }

    override val player: EffectPlayer2
        get() = defaultPlayer

    override fun createEffectSize(size: Size): FixedSizeEffectPlayer {
        return FixedSizeEffectPlayer(size)
    }
}
