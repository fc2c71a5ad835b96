/*
 * Supplies the FIT_SCREEN_HEIGHT enum constant as a PlayerScaleType and returns that same constant
 * on every call, regardless of scope or parameters.
 */
package app.di3

import app.player.PlayerScaleType
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FitScreenHeightProvider : Function2<Scope, ParametersHolder, PlayerScaleType> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): PlayerScaleType = PlayerScaleType.FIT_SCREEN_HEIGHT
}
