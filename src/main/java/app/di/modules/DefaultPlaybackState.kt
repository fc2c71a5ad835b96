/*
 * Koin definition lambda that returns a new MusicEditorConfig built with its no-argument
 * constructor; the scope and the parameters holder are not read.
 */
package app.di.modules

import app.timeline2.MusicEditorConfig
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DefaultPlaybackState : Lambda<MusicEditorConfig>(2),Function2<Scope,ParametersHolder,MusicEditorConfig> {
  override fun invoke(parameters: Scope, holder: ParametersHolder): MusicEditorConfig {
		return MusicEditorConfig()
	}
}
