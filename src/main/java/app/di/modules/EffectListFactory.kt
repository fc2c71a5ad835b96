/*
 * Builds an EffectSelectionState from the container's Context, the equalizer effects from
 * EffectRegistry and a drawable resource id from the draft module's R class.
 */
package app.di.modules

import android.content.Context
import app.draft.R.drawable as DraftConstants
import app.timeline2.EffectSelectionState
import effects.EffectRegistry
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.android.ext.koin.androidContext

internal object EffectListFactory :
    (Scope, ParametersHolder) -> EffectSelectionState {

    /**
     * The effects list is fetched through androidContext(), which throws if none was set at
     * startup; AppModule binds this as a factory, so the list is fetched on each lookup.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): EffectSelectionState =
        EffectSelectionState(
            context = scope.get(Context::class, null, null),
            effects = EffectRegistry.getEqualizerEffects(scope.androidContext()),
            bgNormalEffectRes = DraftConstants.limit,
        )
}
