/*
 * Sets up a blur from a buffer bitmap and radius, blurs a source into a destination, and releases.
 */
package app.blur

import android.graphics.Bitmap

interface BlurEffect {
    fun prepare(buffer: Bitmap, radius: Float)
    fun blur(source: Bitmap, destination: Bitmap)
    fun release()
}
