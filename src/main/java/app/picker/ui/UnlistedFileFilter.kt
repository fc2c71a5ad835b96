/*
 * Accepts a file only if its exact path string is absent from the list.
 */
package app.picker.ui

import java.io.File

internal class UnlistedFileFilter(
    private val existingPaths: List<String>,
) : (File) -> Boolean {
    override fun invoke(file: File): Boolean = !existingPaths.contains(file.path)
}
