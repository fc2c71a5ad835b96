/*
 * Builds the SdkManagerHolder single from the Application's applicationContext, the
 * EffectPlayerHolder and the shared PipProvider.
 */
package app.di.modules

import android.app.Application
import app.effects2.EffectPlayerHolder
import camera.capture.SdkManagerHolder
import camera.capture.SdkManagerProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import pip.PipProvider

internal object ServiceFactory : (Scope, ParametersHolder) -> SdkManagerProvider {

    /**
     * The context comes from the Application binding's applicationContext, not from the plain
     * Context binding the other factories use.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SdkManagerProvider = SdkManagerHolder(
        context = scope.get<Application>(Application::class, null, null).applicationContext,
        effectPlayerProvider = scope.get(EffectPlayerHolder::class, null, null),
        pipProvider = scope.get(PipProvider::class, null, null),
    )
}
