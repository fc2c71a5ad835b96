/*
 * Builds the FrameSource as a FrameSourceImpl from one type-inferred scope dependency and the
 * DraftManager, which is named explicitly in the second position.
 */
package app.di3

import app.draft2.DraftManager
import app.frames.FrameSourceImpl
import app.json.FrameSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PairedServiceDefinition : Function2<Scope, ParametersHolder, FrameSource> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): FrameSource =
        FrameSourceImpl(scope.get(), scope.get<DraftManager>())
}
