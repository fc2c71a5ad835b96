package app.di.modules

import app.camera.CameraState
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object DefaultTrimmerState : Lambda<CameraState>(2),DefinitionFunction<Scope,ParametersHolder,CameraState> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): CameraState {
		// Each invocation builds a new default-constructed CameraState, and nothing is taken from
		// the scope.
		return CameraState()
	}
}
