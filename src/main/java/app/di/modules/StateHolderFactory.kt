package app.di.modules

import androidx.fragment.app.h_2
import app.draft2.Draft
import app.ui.ContentPicker
import app.ui.overlay.DraftsFragmentLauncher
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object StateHolderFactory : Lambda<ContentPicker<Draft, h_2>>(2),DefinitionFunction<Scope,ParametersHolder,ContentPicker<Draft, h_2>> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): ContentPicker<Draft, h_2> {
		// This binds ContentPicker<Draft, h_2> to DraftsFragmentLauncher, created without
		// dependencies on each invocation.
		return DraftsFragmentLauncher()
	}
}
