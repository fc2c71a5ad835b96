package app.di.modules

import app.json.DialogCallback
import app.music.MusicEditorNavigator
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object EmptyStateStore : Lambda<DialogCallback>(2),DefinitionFunction<Scope,ParametersHolder,DialogCallback> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): DialogCallback {
		// This needs nothing from the scope, and a new MusicEditorNavigator is returned on every
		// call.
		return MusicEditorNavigator()
	}
}
