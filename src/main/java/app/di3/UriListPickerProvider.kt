/*
 * Supplies a new FragmentMediaPicker for a ContentPicker that yields a List<Uri> inside a
 * Fragment. The FragmentActivity variant comes from UriListPickerFragmentProvider instead.
 */
package app.di3

import android.net.Uri
import androidx.fragment.app.Fragment
import app.ui.ContentPicker
import app.ui.FragmentMediaPicker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object UriListPickerProvider : Function2<Scope, ParametersHolder, ContentPicker<List<Uri>, Fragment>> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ContentPicker<List<Uri>, Fragment> = FragmentMediaPicker()
}
