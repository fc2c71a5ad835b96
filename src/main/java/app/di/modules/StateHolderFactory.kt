/*
 * Koin definition lambda returning ContentPicker parameterised with Draft and FragmentActivity.
 * Type arguments are erased at runtime and Koin keys definitions by class and qualifier, so this
 * binding is told apart from other ContentPicker bindings only by its qualifier.
 */
package app.di.modules

import androidx.fragment.app.FragmentActivity
import app.draft2.Draft
import app.ui.ContentPicker
import app.ui.overlay.DraftsFragmentLauncher
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object StateHolderFactory : Lambda<ContentPicker<Draft, FragmentActivity>>(2),Function2<Scope,ParametersHolder,ContentPicker<Draft, FragmentActivity>> {
  override fun invoke(`$this$factory`: Scope, holder: ParametersHolder): ContentPicker<Draft, FragmentActivity> {
		// This binds ContentPicker<Draft, FragmentActivity> to DraftsFragmentLauncher, created without
		// dependencies on each invocation.
		return DraftsFragmentLauncher()
	}
}
