/*
 * Exposes one File through a single read-only property.
 */
package app.draft2

import java.io.File

interface FileProvider {
    val file: File
}
