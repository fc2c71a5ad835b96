/*
 * Builds a FileObserver that passes each event code and path straight to a Kotlin lambda. On
 * Android Q and later it uses the File-based constructor, and on older releases the path-string
 * constructor. The observer is returned unstarted, so watching begins only when the caller calls
 * startWatching.
 */
package app.draft2

import android.os.Build
import android.os.FileObserver
import java.io.File

object FileObserverFactory {

    fun createObserver(
        file: File,
        eventMask: Int,
        callback: (event: Int, fileName: String?) -> Unit
    ): FileObserver {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            object : FileObserver(file, eventMask) { // FileObserver(File)
                override fun onEvent(event: Int, path: String?) {
                    callback(event, path)
                }
            }
        } else {
            object : FileObserver(file.absolutePath, eventMask) { // FileObserver(String)
                override fun onEvent(event: Int, path: String?) {
                    callback(event, path)
                }
            }
        }
    }
}
