package app.di.modules

import app.draft2.DurationFormatter2
import formatting.NoOpFormatter
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object NoOpProvider : Lambda<DurationFormatter2>(2),DefinitionFunction<Scope,ParametersHolder,DurationFormatter2> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): DurationFormatter2 {
		// This DurationFormatter2 binding returns NoOpFormatter and needs no dependencies.
		return NoOpFormatter()
	}
}
