package app.di3

import app.player.PlayerScaleType
import qp.p_2

/**
 * Always FIT_SCREEN_HEIGHT; no configuration is consulted.
 */
internal object FitScreenHeightProvider : p_2<iu.a_2, fu.a_2, PlayerScaleType> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): PlayerScaleType = PlayerScaleType.FIT_SCREEN_HEIGHT
}
