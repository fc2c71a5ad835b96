/*
 * Supplies a new FallbackMediaPicker for a ContentPicker that yields a List<Uri> and is hosted by
 * a FragmentActivity rather than a Fragment. The scope and parameters are unused.
 */
package app.di3

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import app.ui.ContentPicker
import app.ui.FallbackMediaPicker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object UriListPickerFragmentProvider : Function2<Scope, ParametersHolder, ContentPicker<List<Uri>, FragmentActivity>> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ContentPicker<List<Uri>, FragmentActivity> = FallbackMediaPicker()
}
