/*
 * Checks the file behind a Uri and returns exactly one FileValidationResult outcome.
 */
package app.draft2

import android.net.Uri

interface FileValidator {
    fun validate(uri: Uri): FileValidationResult
}
