/*
 * Returns the session file session.txt in the storage's audioFile directory, creating the
 * directory and file when they are missing. If the directory is absent but the mask directory
 * holds a plain file whose name occurs within "session.txt", the session is treated as invalid and
 * InvalidSessionException is thrown instead.
 */
package app.media2

import java.io.File
import app.draft2.FileProvider
import app.draft2.InvalidSessionException
import app.draft2.StorageProvider

class SessionFileProvider(private val storageProviderFactory: StorageProvider) : FileProvider {

    private val directory: File
        get() = storageProviderFactory.getStorage().audioFile

    override val file: File get() {
        if (!directory.exists()) {
            val isInvalidSession = storageProviderFactory.getStorage().maskFile
                .listFiles()?.any {
                    !it.isDirectory && "session.txt".contains(it.name)
                } ?: false
            if (isInvalidSession) {
                throw InvalidSessionException("Cannot initialize session. Folder is not created.")
            }
            directory.mkdirs()
        }

        val file = File(directory, "session.txt")
        if (!file.exists()) {
            file.createNewFile()
        }
        return file
    }
}
