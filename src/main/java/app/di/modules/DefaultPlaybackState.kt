package app.di.modules

import app.timeline2.MusicEditorConfig
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object DefaultPlaybackState : Lambda<MusicEditorConfig>(2),DefinitionFunction<Scope,ParametersHolder,MusicEditorConfig> {
  override fun invoke(parameters: Scope, holder: ParametersHolder): MusicEditorConfig {
		// This returns a default-constructed MusicEditorConfig, a new instance each time the
		// definition is invoked.
		return MusicEditorConfig()
	}
}
