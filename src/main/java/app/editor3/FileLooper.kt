package app.editor3

import java.io.File

/**
 * loopCount is a Double, so fractional counts are accepted; callers must handle a null result.
 */
interface FileLooper {
    /**
     * Loops [source] into [dest]; [loopCount] tells how many times.
     */
    fun loop(source: File, dest: File, loopCount: Double): File?
}
