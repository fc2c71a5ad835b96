package app.di.modules

import androidcontext.ScopeContext
import app.draft2.DurationFormatter2
import functions.DefinitionFunction
import gallery.Effect2
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object ContextServiceFactory : Lambda<DurationFormatter2>(2),DefinitionFunction<Scope,ParametersHolder,DurationFormatter2> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): DurationFormatter2 {
		// This is registered as a DurationFormatter2 but built as Effect2, which needs only the
		// scope's Android context.
		return Effect2(ScopeContext.androidContext(`$this$factory`))
	}
}
