@file:OptIn(KoinInternalApi::class)

package app.viewmodel

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import kotlin.reflect.KClass
import org.koin.androidx.viewmodel.ViewModelParameter
import org.koin.androidx.viewmodel.pickFactory

/**
 * Qualifier, parameters and state are optional and passed on unchanged. The scope is applied last,
 * through pickFactory.
 */
fun <T : ViewModel> createViewModel(
    owner: ViewModelStoreOwner,
    clazz: KClass<T>,
    qualifier: Qualifier?,
    params: (() -> ParametersHolder)?,
    state: (() -> Bundle)?,
    scope: Scope
): ViewModelProvider.Factory {
    // The owner is only handed on as a saved-state owner when there is a state to restore
    val viewModelStoreOwner: SavedStateRegistryOwner? = if (state != null && owner is SavedStateRegistryOwner) owner else null
    val factory =
        ViewModelParameter(clazz, qualifier, state, params, owner, viewModelStoreOwner)
    return scope.pickFactory(factory)
}
