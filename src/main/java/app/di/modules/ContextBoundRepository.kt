package app.di.modules

import android.content.Context
import app.resetdialog.DefaultResetDialogLauncher
import app.resetdialog.ResetDialogLauncher
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object ContextBoundRepository : Lambda<ResetDialogLauncher>(2),DefinitionFunction<Scope,ParametersHolder,ResetDialogLauncher> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): ResetDialogLauncher {
		// Context is resolved here as an ordinary scope definition, unlike the factories that call
		// ScopeContext.androidContext.
		return DefaultResetDialogLauncher(`$this$factory`.get(Context::class,null,null))
	}
}
