/*
 * Parcelable outcome of a preview: the item's Uri and whether its selection changed.
 */
package gallery.preview

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PreviewResult(
    val selectionChanged: Boolean,
    val uri: Uri
) : Parcelable
