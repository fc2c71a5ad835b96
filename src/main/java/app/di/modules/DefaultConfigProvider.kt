/*
 * Koin definition lambda that supplies an ActionHandler by delegating to
 * ActionHandlers.createHandler(), taking nothing from the scope or the parameters.
 */
package app.di.modules

import app.draft.ActionHandler
import app.draft.ActionHandlers
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DefaultConfigProvider : Lambda<ActionHandler>(2),Function2<Scope,ParametersHolder,ActionHandler> {
  override fun invoke(`$this`: Scope, parametersHolder: ParametersHolder): ActionHandler {
		return ActionHandlers.createHandler()
	}
}
