/*
 * Koin definition lambda that binds the SessionHolder interface to a SessionStore implementation,
 * wrapping the EffectsStore resolved from the same scope at creation time.
 */
package app.di.modules

import app.draft2.EffectsStore
import app.draft2.SessionHolder
import app.draft2.SessionStore
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object LocalFileStoreFactory : Lambda<SessionHolder>(2),Function2<Scope,ParametersHolder,SessionHolder> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): SessionHolder {
		return SessionStore(`$this$factory`.get(EffectsStore::class,null,null))
	}
}
