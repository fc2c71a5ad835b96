/*
 * Koin definition lambda that binds DialogCallback to a new MusicEditorNavigator, built without
 * arguments and without reading the scope or the parameters holder.
 */
package app.di.modules

import app.json.DialogCallback
import app.music.MusicEditorNavigator
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object EmptyStateStore : Lambda<DialogCallback>(2),Function2<Scope,ParametersHolder,DialogCallback> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): DialogCallback {
		return MusicEditorNavigator()
	}
}
