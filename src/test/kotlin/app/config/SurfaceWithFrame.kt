package app.config

import android.graphics.Rect
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/** Robolectric's surface holder has no frame; a device's has the view's size. */
@Implements(SurfaceView::class)
class SurfaceWithFrame : ShadowSurfaceView() {
    private val framed = object : FakeSurfaceHolder() {
        override fun getSurfaceFrame() = Rect(0, 0, 320, 240)
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = framed
}
