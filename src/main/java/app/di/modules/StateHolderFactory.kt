package app.di.modules

import androidx.fragment.app.FragmentActivity
import app.draft2.Draft
import app.ui.ContentPicker
import app.ui.overlay.DraftsFragmentLauncher
import functions.DefinitionFunction
import kotlin.jvm.internal.Lambda
import parameter.ParametersHolder
import scope.Scope

object StateHolderFactory : Lambda<ContentPicker<Draft, FragmentActivity>>(2),DefinitionFunction<Scope,ParametersHolder,ContentPicker<Draft, FragmentActivity>> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): ContentPicker<Draft, FragmentActivity> {
		// This binds ContentPicker<Draft, FragmentActivity> to DraftsFragmentLauncher, created without
		// dependencies on each invocation.
		return DraftsFragmentLauncher()
	}
}
