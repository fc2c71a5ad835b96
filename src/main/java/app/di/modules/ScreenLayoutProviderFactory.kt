package app.di.modules

import app.camera.OverlayLayoutProvider
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object ScreenLayoutProviderFactory : Lambda<OverlayLayoutProvider>(2),DefinitionFunction<Scope,ParametersHolder,OverlayLayoutProvider> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): OverlayLayoutProvider {
		// The scope itself is passed, so the Android context is fetched later, on each
		// getOverlayItems call.
		return ScreenInsetsLayoutProvider(`$this$factory`)
	}
}
