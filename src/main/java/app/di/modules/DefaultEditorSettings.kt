package app.di.modules

import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope
import settings.EditorSettings

object DefaultEditorSettings : Lambda<EditorSettings>(2),DefinitionFunction<Scope,ParametersHolder,EditorSettings> {
  override fun invoke(parameters: Scope, holder: ParametersHolder): EditorSettings {
		// This returns plain default EditorSettings, and nothing is read from the scope or the
		// parameters.
		return EditorSettings()
	}
}
