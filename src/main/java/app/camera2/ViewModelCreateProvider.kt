/*
 * Builds a ViewModel factory that creates CameraViewModel through Koin. It uses the given scope,
 * or the global root scope when none is given, together with an optional qualifier and parameters.
 */
@file:OptIn(KoinInternalApi::class)

package app.camera2

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.factory.KoinViewModelFactory
import org.koin.core.context.GlobalContext

class ViewModelCreateProvider(
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
    private val scope: Scope?
) : () -> ViewModelProvider.Factory {
    /**
     * The fallback reads the global Koin context, so Koin must already be started when the factory
     * is requested without an explicit scope.
     */
    override fun invoke(): ViewModelProvider.Factory = KoinViewModelFactory(
        CameraViewModel::class,
        scope ?: GlobalContext.get().scopeRegistry.rootScope,
        qualifier,
        parameters
    )
}
