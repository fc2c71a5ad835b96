/*
 * Koin definition lambda that supplies a DurationFormatter2 through the create() function from
 * app.draft2, using neither the scope nor the parameters passed in.
 */
package app.di.modules

import app.draft2.DurationFormatter2
import app.draft2.create
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DefaultHandlerProvider : Lambda<DurationFormatter2>(2),Function2<Scope,ParametersHolder,DurationFormatter2> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): DurationFormatter2 {
		return create()
	}
}
