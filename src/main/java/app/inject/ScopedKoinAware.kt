package app.inject

import org.koin.core.scope.Scope

/**
 * A [KoinAware] that also provides its own scope.
 */
interface ScopedKoinAware : KoinAware {
    /**
     * The scope associated with this object
     */
    val scope: Scope
}
