/*
 * Koin definition lambda that returns a new EditorSettings from its no-argument constructor on
 * each call, reading neither the scope nor the parameters holder.
 */
package app.di.modules

import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import settings.EditorSettings

object DefaultEditorSettings : Lambda<EditorSettings>(2),Function2<Scope,ParametersHolder,EditorSettings> {
  override fun invoke(parameters: Scope, holder: ParametersHolder): EditorSettings {
		return EditorSettings()
	}
}
