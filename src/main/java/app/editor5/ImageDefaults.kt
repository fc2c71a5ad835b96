/*
 * Fixed icon resources, a 256 by 256 effect preview size and a transparent background.
 */
package app.editor5

import android.graphics.Color

object ImageDefaults {
    val playingIcon = R.drawable.playingIcon
    val stoppedIcon = R.drawable.stoppedIcon
    const val effectPreviewWidth = 256
    const val effectPreviewHeight = 256
    const val BACKGROUND = Color.TRANSPARENT
}
