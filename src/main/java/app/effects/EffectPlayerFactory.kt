/*
 * Builds and caches effect players for the app. Construction loads the native library and only
 * then initializes the utility manager. The `player` property creates a live player on first read
 * and keeps it until `release` clears the reference; its size comes from the record resolution and
 * the current aspect ratio. `createEffectSize` returns a new, uncached player of the given size.
 * Both paths go through ParamsMapper with the same face limit.
 */
package app.effects

import android.util.Size
import app.effects.media.AspectRatioProvider
import app.effects2.EditorUtilityManager
import app.effects2.EffectPlayer2
import app.effects2.EffectPlayerHolder
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver

class EffectPlayerFactory(
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    private val maxFaces: Int,
    editorUtilityManager: EditorUtilityManager
) : EffectPlayerHolder {

    override fun isEnabled(): Boolean = true
    private var effectPlayer: EffectPlayer2? = null

    init {
        // Load native libs
        System.loadLibrary("native-core-sdk")

        //initialize the utility manager after loading of native libs
        editorUtilityManager.initialize()
    }

    override val player: EffectPlayer2
        get() = effectPlayer ?: createPlayer().also { effectPlayer = it }

    override fun release() {
        // Only drops the cached reference, so the next read of `player` builds a new instance.
        effectPlayer = null
    }

    override fun createEffectSize(size: Size): EffectPlayer2 {
        return createOfflinePlayer(size)
    }

    private fun createPlayer() : EffectPlayer2 {
        val resolution = mediaResolutionProvider.recordResolution
        val size = mediaSizeResolver.resolveSize(resolution, aspectRatioProvider.provide())

        return ParamsMapper.createPlayer(size, maxFaces)
    }

    private fun createOfflinePlayer(size: Size) : EffectPlayer2 {
        return ParamsMapper.createOfflinePlayer(size, maxFaces)
    }
}
