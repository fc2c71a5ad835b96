package app.di.modules

import androidcontext.ScopeContext
import app.draft2.DurationFormatter2
import functions.DefinitionFunction
import gallery.DurationFormatter2Impl
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object ContextHolderFactory : Lambda<DurationFormatter2>(2),DefinitionFunction<Scope,ParametersHolder,DurationFormatter2> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): DurationFormatter2 {
		// This is another DurationFormatter2 binding; it wraps the scope's Android context in
		// DurationFormatter2Impl.
		return DurationFormatter2Impl(ScopeContext.androidContext(`$this$factory`))
	}
}
