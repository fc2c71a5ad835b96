package app.di.modules

import androidcontext.ScopeContext
import app.draft2.DraftManager
import app.draft2.DraftsHelper
import app.timeline3.DraftsHelperImpl
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object MediaSessionFactory : Lambda<DraftsHelper>(2),DefinitionFunction<Scope,ParametersHolder,DraftsHelper> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): DraftsHelper {
		// The context comes from the scope's Android context and DraftManager from the scope.
		// Holder parameters are never read.
		return DraftsHelperImpl(ScopeContext.androidContext(`$this$factory`), `$this$factory`.get(DraftManager::class,null,null))
	}
}
