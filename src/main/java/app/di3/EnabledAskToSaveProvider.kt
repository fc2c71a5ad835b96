/*
 * Pins the SaveMode binding to the ENABLED_ASK_TO_SAVE enum constant, which is the same instance
 * on every call, whatever the scope or parameters.
 */
package app.di3

import app.effects.media.SaveMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EnabledAskToSaveProvider : Function2<Scope, ParametersHolder, SaveMode> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): SaveMode = SaveMode.ENABLED_ASK_TO_SAVE
}
