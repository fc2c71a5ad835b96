package app.exportkit

import android.graphics.Bitmap

/**
 * A picture for the export, or null when there is none.
 */
interface BitmapProvider {
    val bitmap: Bitmap?
}
