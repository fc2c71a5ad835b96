/*
 * Describes a storage root with two optional session data stores and a flush.
 */
package app.draft2

import java.io.File

interface StorageLayout {
    val rootDir: File
    val primaryStorage: SessionData?
    val mediaStorage: SessionData?
    fun flushAll()
}
