/*
 * BitmapProvider that always reports no bitmap: bitmap is null.
 */
package app.di2

import android.graphics.Bitmap
import app.exportkit.BitmapProvider

internal class EmptyBitmapProvider : BitmapProvider {
    override val bitmap: Bitmap? = null
}
