package app.di3

import android.net.Uri
import androidx.fragment.app.h_2
import app.ui.ContentPicker
import app.ui.FallbackMediaPicker
import qp.p_2

/**
 * Differs from UriListPickerProvider only in the second type argument.
 */
internal object UriListPickerFragmentProvider : p_2<iu.a_2, fu.a_2, ContentPicker<List<Uri>, h_2>> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): ContentPicker<List<Uri>, h_2> = FallbackMediaPicker()
}
