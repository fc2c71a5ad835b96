/*
 * Builds a new video player wrapper on each create call, and calls the duration helper provider
 * each time instead of holding one helper.
 */
package app.player

import android.content.Context

import app.editor2.DurationHelper
import app.video.player.PlayerFactory

class EffectPlayerFactory(
    private val context: Context,
    private val provideDurationHelper: () -> DurationHelper,
) : PlayerFactory {
    override fun create(): VideoExoPlayerWrapper {
        return VideoExoPlayerWrapper(
            context = context,
            durationHelper = provideDurationHelper()
        )
    }
}
