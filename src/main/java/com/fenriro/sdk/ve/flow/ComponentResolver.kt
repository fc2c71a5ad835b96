/*
 * Resolves an ActionHandler from Koin: each invoke asks the given ComponentCallbacks for one,
 * using the stored qualifier and parameters, either of which may be null.
 */
package com.fenriro.sdk.ve.flow

import android.content.ComponentCallbacks
import app.draft.ActionHandler
import org.koin.android.ext.android.get
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ComponentResolver(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<ActionHandler> {

    override fun invoke(): ActionHandler {
        return callbacks.get<ActionHandler>(qualifier, parameters)
    }
}
