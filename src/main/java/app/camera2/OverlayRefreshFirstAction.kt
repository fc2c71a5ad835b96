/*
 * Hides the popups of the camera overlay view inside the fragment's view; requireView throws if
 * the fragment currently has no view.
 */
package app.camera2

import app.resources.R.id as IdRes
import com.fenriro.sdk.cameraui.ui.widget.CameraOverlayView

internal class OverlayRefreshFirstAction(
    private val fragment: CameraFragment
) : () -> Unit {
    override fun invoke() {
        fragment.requireView().findViewById<CameraOverlayView>(IdRes.cameraOverlayView).hidePopups()
    }
}
