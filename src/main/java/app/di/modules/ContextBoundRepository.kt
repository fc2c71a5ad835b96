package app.di.modules

import android.content.Context
import app.resetdialog.DefaultResetDialogLauncher
import app.resetdialog.ResetDialogLauncher
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ContextBoundRepository : Lambda<ResetDialogLauncher>(2),Function2<Scope,ParametersHolder,ResetDialogLauncher> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): ResetDialogLauncher {
		// Context is resolved here as an ordinary scope definition, unlike the factories that call
		// androidContext().
		return DefaultResetDialogLauncher(`$this$factory`.get(Context::class,null,null))
	}
}
