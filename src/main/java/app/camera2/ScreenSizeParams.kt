/*
 * Pairs a render size with a top offset in one value.
 */
package app.camera2

import android.util.Size

data class ScreenSizeParams(
    val topOffset: Int,
    val renderSize: Size
)
