/*
 * Koin definition lambda that wraps the current scope in ScreenInsetsLayoutProvider, which reads
 * the Android context from it only when overlay items are requested.
 */
package app.di.modules

import app.camera.OverlayLayoutProvider
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ScreenLayoutProviderFactory : Lambda<OverlayLayoutProvider>(2),Function2<Scope,ParametersHolder,OverlayLayoutProvider> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): OverlayLayoutProvider {
		return ScreenInsetsLayoutProvider(`$this$factory`)
	}
}
