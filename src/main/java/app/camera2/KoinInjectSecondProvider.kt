/*
 * Resolves DurationFormatter2 from the Koin scope of the given component callbacks when invoked.
 * It matches the Third and Fourth providers except for its name.
 */
@file:OptIn(KoinInternalApi::class)

package app.camera2

import org.koin.core.annotation.KoinInternalApi
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import android.content.ComponentCallbacks
import app.draft2.DurationFormatter2

class KoinInjectSecondProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> DurationFormatter2 {
    /**
     * The scope is fetched through the callbacks at each call, so nothing is cached in this
     * provider.
     */
    override fun invoke(): DurationFormatter2 =
        callbacks.getKoinScope().get(DurationFormatter2::class, qualifier, parameters)
}
