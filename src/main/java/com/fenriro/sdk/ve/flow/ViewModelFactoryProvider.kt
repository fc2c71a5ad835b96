package com.fenriro.sdk.ve.flow

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import app.draft.VideoCreationViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModelFactory
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Builds a Koin factory for VideoCreationViewModel from the stored owner, qualifier, parameters
 * and scope.
 */
class ViewModelFactoryProvider(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
    private val scope: Scope
) : Function0<ViewModelProvider.Factory> {

    /**
     * getViewModelFactory is marked as Koin internal API, so this opt-in is required to call it.
     */
    @OptIn(KoinInternalApi::class)
    override fun invoke(): ViewModelProvider.Factory {
        return getViewModelFactory(
            owner,
            VideoCreationViewModel::class,
            qualifier,
            parameters,
            null,
            scope
        )
    }
}
