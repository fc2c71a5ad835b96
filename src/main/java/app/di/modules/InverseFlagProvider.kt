package app.di.modules

import app.camera.CameraState
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object InverseFlagProvider : Lambda<Boolean>(2),DefinitionFunction<Scope,ParametersHolder,Boolean> {
  // True while the camera state is not locked
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): Boolean {
		// This is computed once per resolution, so a later lock change does not update an already
		// injected Boolean.
		return !`$this$factory`.get<CameraState>(CameraState::class,null,null).isLocked()
	}
}
