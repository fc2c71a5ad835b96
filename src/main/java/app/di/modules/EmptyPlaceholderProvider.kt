package app.di.modules

import app.draft2.DurationFormatter2
import app.draft2.DurationFormatter
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object EmptyPlaceholderProvider : Lambda<DurationFormatter2>(2),Function2<Scope,ParametersHolder,DurationFormatter2> {
  override fun invoke(`$this`: Scope, holderParametersHolder: ParametersHolder): DurationFormatter2 {
		// This DurationFormatter2 binding returns DurationFormatter and takes no dependencies from
		// the scope.
		return DurationFormatter()
	}
}
