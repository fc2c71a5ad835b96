/*
 * Koin definition lambda that builds a new CameraState with no arguments each time it is invoked,
 * without consulting scope or parameters.
 */
package app.di.modules

import app.camera.CameraState
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DefaultTrimmerState : Lambda<CameraState>(2),Function2<Scope,ParametersHolder,CameraState> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): CameraState {
		return CameraState()
	}
}
