/*
 * Resolves AnimationController, imported under the alias Scaler, from the Koin scope of the given
 * component callbacks. The Eighth provider resolves this same type.
 */
@file:OptIn(KoinInternalApi::class)

package app.camera2

import org.koin.core.annotation.KoinInternalApi
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import android.content.ComponentCallbacks
import app.camera.AnimationController as Scaler

class KoinInjectSixthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Scaler {
    /**
     * Koin throws if no AnimationController definition matches the stored qualifier in that scope.
     */
    override fun invoke(): Scaler =
        callbacks.getKoinScope().get(Scaler::class, qualifier, parameters)
}
