package app.effects.media

import com.fenriro.sdk.core.AspectRatio

/**
 * Default implementation of [AspectRatioProvider] that returns a common 9:16 aspect ratio (0.5625).
 */
class DefaultAspectRatioProvider : AspectRatioProvider {
    /**
     * Double division; the integer expression 9 / 16 would give 0.
     */
    override fun provide(): AspectRatio = AspectRatio(9.0 / 16.0)
}
