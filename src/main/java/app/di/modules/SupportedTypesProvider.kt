/*
 * Koin definition lambda that returns a new SupportedTypesImpl, whose supportedTypes() reports the
 * Video and Photo record modes.
 */
package app.di.modules

import app.camera.SupportedTypes
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object SupportedTypesProvider : Lambda<SupportedTypes>(2),Function2<Scope,ParametersHolder,SupportedTypes> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): SupportedTypes {
		return SupportedTypesImpl()
	}
}
