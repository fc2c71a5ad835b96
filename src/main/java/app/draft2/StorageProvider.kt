package app.draft2

import java.io.File

/**
 * Gives the session files under a root directory, by default the current draft's.
 */
interface StorageProvider {
    fun getStorage(rootDir: File? = null): SessionFiles
}
