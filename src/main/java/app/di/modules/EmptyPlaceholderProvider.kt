package app.di.modules

import app.draft2.DurationFormatter2
import formatting.EmptyPlaceholder
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object EmptyPlaceholderProvider : Lambda<DurationFormatter2>(2),DefinitionFunction<Scope,ParametersHolder,DurationFormatter2> {
  override fun invoke(`$this`: Scope, holderParametersHolder: ParametersHolder): DurationFormatter2 {
		// This DurationFormatter2 binding returns EmptyPlaceholder and takes no dependencies from
		// the scope.
		return EmptyPlaceholder()
	}
}
