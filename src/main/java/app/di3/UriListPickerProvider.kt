package app.di3

import android.net.Uri
import androidx.fragment.app.Fragment
import app.ui.ContentPicker
import app.ui.FragmentMediaPicker
import qp.p_2

/**
 * Differs from UriListPickerFragmentProvider only in the second type argument, which erasure
 * drops.
 */
internal object UriListPickerProvider : p_2<iu.a_2, fu.a_2, ContentPicker<List<Uri>, Fragment>> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): ContentPicker<List<Uri>, Fragment> = FragmentMediaPicker()
}
