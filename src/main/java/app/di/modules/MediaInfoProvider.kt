/*
 * Koin definition lambda that satisfies DiscardAction with a DraftDiscardAction wrapping the
 * scope's DraftManager; resolving it fails unless a DraftManager definition is reachable.
 */
package app.di.modules

import app.draft2.DraftManager
import app.timeline3.DraftDiscardAction
import app.export3.DiscardAction
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object MediaInfoProvider : Lambda<DiscardAction>(2),Function2<Scope,ParametersHolder,DiscardAction> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): DiscardAction {
		return DraftDiscardAction(`$this$factory`.get(DraftManager::class,null,null))
	}
}
