package app.di.modules

import app.camera.SupportedTypes
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object SupportedTypesProvider : Lambda<SupportedTypes>(2),DefinitionFunction<Scope,ParametersHolder,SupportedTypes> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): SupportedTypes {
		// This returns a new SupportedTypesImpl with a fixed set and makes no scope lookups.
		return SupportedTypesImpl()
	}
}
