/*
 * Resolves ClickGuard from the Koin scope of the given component callbacks each time the provider
 * is invoked, using the stored qualifier and parameter producer.
 */
@file:OptIn(KoinInternalApi::class)

package app.camera2

import org.koin.core.annotation.KoinInternalApi
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import android.content.ComponentCallbacks
import app.effects.media.ClickGuard

class KoinInjectSeventhProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ClickGuard {
    /**
     * The parameters lambda, when present, is handed to Koin to build the definition's parameter
     * holder.
     */
    override fun invoke(): ClickGuard =
        callbacks.getKoinScope().get(ClickGuard::class, qualifier, parameters)
}
