/*
 * Creates a SessionStorage for the given root, falling back to the app's internal files directory
 * when the root is null.
 */
package app.draft2

import android.content.Context
import java.io.File

class SessionStorageFactory(
    private val context: Context,
    private val uriHelper: UriConverter
) : StorageProvider {

    override fun getStorage(rootDir: File?): SessionFiles =
        SessionStorage(uriHelper, rootDir ?: context.filesDir)

}
