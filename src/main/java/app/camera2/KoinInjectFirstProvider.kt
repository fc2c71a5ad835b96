/*
 * Resolves ImageLoader from the Koin scope belonging to the given component callbacks each time
 * the provider is invoked, using the stored qualifier and parameters.
 */
@file:OptIn(KoinInternalApi::class)

package app.camera2

import org.koin.core.annotation.KoinInternalApi
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import android.content.ComponentCallbacks
import app.effects.media.ImageLoader

class KoinInjectFirstProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ImageLoader {
    /**
     * Whether repeated calls return one shared instance depends on how the ImageLoader definition
     * is registered.
     */
    override fun invoke(): ImageLoader =
        callbacks.getKoinScope().get(ImageLoader::class, qualifier, parameters)
}
