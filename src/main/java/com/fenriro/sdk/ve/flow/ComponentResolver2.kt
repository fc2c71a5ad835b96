/*
 * Resolves a MediaAccessChecker through Koin: every invoke calls get on the stored
 * ComponentCallbacks, passing along the qualifier and parameters, which may be null.
 */
package com.fenriro.sdk.ve.flow

import android.content.ComponentCallbacks
import app.effects.media.MediaAccessChecker
import org.koin.android.ext.android.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ComponentResolver2(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<MediaAccessChecker> {

    override fun invoke(): MediaAccessChecker {
        return callbacks.get<MediaAccessChecker>(qualifier, parameters)
    }
}
