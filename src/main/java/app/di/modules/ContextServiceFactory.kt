package app.di.modules

import org.koin.android.ext.koin.androidContext
import app.draft2.DurationFormatter2
import app.editor3.DurationFormatter
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ContextServiceFactory : Lambda<DurationFormatter2>(2),Function2<Scope,ParametersHolder,DurationFormatter2> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): DurationFormatter2 {
		// This is registered as a DurationFormatter2, with the editor's "mm:ss" format.
		return DurationFormatter()
	}
}
