package app.camera

import android.content.Context
import android.util.Size
import com.fenriro.sdk.ve.R
import gallery.LayoutItem

/**
 * A PiP layout the camera offers over its screen (the same slot as [PipLayoutProvider]'s items),
 * listed with an icon and a caption. Top and bottom bars keep clear of the screen insets.
 */
sealed class OverlayItem(override val stringRes: Int) : LayoutItem {

    override val iconRes: Int
        get() = R.drawable.placeholder_icon

    data class TopBar(
        val context: Context,
        val screenSize: Size,
        val topInsets: Float
    ) : OverlayItem(R.string.pip_layout_top)

    data class BottomBar(
        val context: Context,
        val bottomInsets: Float,
        val screenSize: Size
    ) : OverlayItem(R.string.pip_layout_bottom)

    class Side : OverlayItem(R.string.pip_layout_side)

    class Center : OverlayItem(R.string.pip_layout_center)
}
