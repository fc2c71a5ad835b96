/*
 * Wraps the container's Context in a CameraContextHolder, which AppModule keeps as one shared
 * single.
 */
package app.di.modules

import android.content.Context
import app.camera.CameraContextHolder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextAwareFactory :
    (Scope, ParametersHolder) -> CameraContextHolder {

    override fun invoke(scope: Scope, parameters: ParametersHolder): CameraContextHolder =
        CameraContextHolder(context = scope.get(Context::class, null, null))
}
