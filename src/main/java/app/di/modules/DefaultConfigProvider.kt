package app.di.modules

import app.draft.ActionHandler
import app.draft.ActionHandlers
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object DefaultConfigProvider : Lambda<ActionHandler>(2),DefinitionFunction<Scope,ParametersHolder,ActionHandler> {
  override fun invoke(`$this`: Scope, parametersHolder: ParametersHolder): ActionHandler {
		// Construction is delegated to ActionHandlers.createHandler, and neither the scope nor the
		// holder is consulted.
		return ActionHandlers.createHandler()
	}
}
