/*
 * Supplies the factory that creates the activity's VideoCreationViewModel; a new
 * KoinViewModelFactory is built on each invoke, and the stored owner is kept but not read here.
 */
package com.fenriro.sdk.ve.flow

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import app.draft.VideoCreationViewModel
import org.koin.androidx.viewmodel.factory.KoinViewModelFactory
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Builds a Koin factory for VideoCreationViewModel from the stored qualifier, parameters and
 * scope.
 */
class ViewModelFactoryProvider(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
    private val scope: Scope
) : Function0<ViewModelProvider.Factory> {

    /**
     * A null qualifier or null parameters are passed to Koin as they are.
     */
    override fun invoke(): ViewModelProvider.Factory {
        return KoinViewModelFactory(VideoCreationViewModel::class, scope, qualifier, parameters)
    }
}
