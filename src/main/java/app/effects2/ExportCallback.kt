package app.effects2

import java.io.File

/**
 * Told once the output file of an encoding is complete, with its duration, or with the error that
 * ended it.
 */
fun interface ExportCallback {
    fun onComplete(file: File, duration: Long, error: Throwable?)
}
