/*
 * Declares a file-backed frame source with pixel data, an availability flag and a prepare/release
 * lifecycle.
 */
package app.json

import java.io.File

interface FrameSource {
    val file: File
    val width: Int
    val frameCount: Int
    val pixels: ByteArray
    val isAvailable: Boolean
    fun setListener(errorCallback: ErrorCallback?)
    fun postDelayed(duration: Long, callback: () -> Unit)
    fun prepare()
    fun release()
}
