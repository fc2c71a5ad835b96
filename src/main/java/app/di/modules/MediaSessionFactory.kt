/*
 * Koin definition lambda that builds DraftsHelperImpl for the DraftsHelper type from the Android
 * context and the scope's DraftManager. androidContext() throws if Koin was started without an
 * Android context.
 */
package app.di.modules

import org.koin.android.ext.koin.androidContext
import app.draft2.DraftManager
import app.draft2.DraftsHelper
import app.timeline3.DraftsHelperImpl
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object MediaSessionFactory : Lambda<DraftsHelper>(2),Function2<Scope,ParametersHolder,DraftsHelper> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): DraftsHelper {
		return DraftsHelperImpl(`$this$factory`.androidContext(), `$this$factory`.get(DraftManager::class,null,null))
	}
}
