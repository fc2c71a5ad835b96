/*
 * Plain value describing one gallery album; as a data class, its equality compares every field.
 */
package gallery.resource

import android.net.Uri
import app.draft2.FileValidationResult

data class Album(
    val sourceUri: Uri,
    val title: String,
    val itemsCount: Int,
    val isParent: Boolean,
    val validationResult: FileValidationResult?
)
