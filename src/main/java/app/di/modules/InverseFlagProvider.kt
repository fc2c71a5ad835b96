/*
 * Koin definition lambda that derives a Boolean from the scope's CameraState. The value is
 * computed once per resolution, so a Boolean already injected does not follow later lock changes.
 */
package app.di.modules

import app.camera.CameraState
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object InverseFlagProvider : Lambda<Boolean>(2),Function2<Scope,ParametersHolder,Boolean> {
  // True while the camera state is not locked
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): Boolean {
		return !`$this$factory`.get<CameraState>(CameraState::class,null,null).isLocked()
	}
}
