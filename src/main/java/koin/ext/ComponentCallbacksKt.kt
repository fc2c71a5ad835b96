/*
 * Picks the Koin scope for an Android component. It uses the component's own scope when it has
 * one, and otherwise the root scope from its Koin instance or from the global context. The branch
 * order matters, because one class may implement several of these interfaces.
 */
@file:OptIn(KoinInternalApi::class)

package koin.ext

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.scope.Scope
import android.content.ComponentCallbacks
import org.koin.android.scope.AndroidScopeComponent
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.context.GlobalContext

fun ComponentCallbacks.getKoinScope(): Scope = when (this) {
    is AndroidScopeComponent -> scope
    is KoinScopeComponent -> scope
    is KoinComponent -> getKoin().scopeRegistry.rootScope
    else -> GlobalContext.get().scopeRegistry.rootScope
}
