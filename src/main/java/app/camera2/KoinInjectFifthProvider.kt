/*
 * Resolves MediaAccessChecker from the Koin scope of the given component callbacks on each
 * invocation, so the lookup happens at call time rather than at construction.
 */
@file:OptIn(KoinInternalApi::class)

package app.camera2

import org.koin.core.annotation.KoinInternalApi
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import android.content.ComponentCallbacks
import app.effects.media.MediaAccessChecker

class KoinInjectFifthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> MediaAccessChecker {
    /**
     * Koin throws when no matching MediaAccessChecker definition is registered for this qualifier
     * in the scope.
     */
    override fun invoke(): MediaAccessChecker =
        callbacks.getKoinScope().get(MediaAccessChecker::class, qualifier, parameters)
}
