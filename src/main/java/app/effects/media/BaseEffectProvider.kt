package app.effects.media

import com.fenriro.sdk.core.effects.b_2

/**
 * Base class for effect providers.
 *
 * Subclasses override the hooks to supply script commands for the given params. Apart from
 * [doOnActivate], all hooks return empty lists by default, so a provider only needs to
 * override the hooks it has something to contribute to.
 *
 * [effectInfo] is the only abstract member and must be implemented by every concrete provider.
 */
abstract class BaseEffectProvider {

    /**
     * Only doOnActivate has a default for params; every other hook needs a BackgroundSource from
     * the caller, and doOnActivate falls back to BackgroundSource.EmptyBackground.
     */
    abstract val effectInfo: b_2

    /**
     * Returns the commands that apply the effect for [params]. Empty by default.
     */
    open fun onActivate(params: BackgroundSource): List<String> = emptyList()

    /**
     * Returns the commands run on activation. By default they stop the music and hide
     * interactive content.
     */
    open fun doOnActivate(params: BackgroundSource = BackgroundSource.EmptyBackground): List<String> =
        listOf("stopMusic()", "hideInteractive()")

    /**
     * Returns the commands that resume playback, e.g. "playVideo()" for video background
     * effects. Empty by default.
     */
    open fun onResume(params: BackgroundSource): List<String> = emptyList()

    /**
     * Returns the commands that pause playback, e.g. "pauseVideo()" for video background
     * effects. Empty by default.
     */
    open fun onPause(params: BackgroundSource): List<String> = emptyList()
}
