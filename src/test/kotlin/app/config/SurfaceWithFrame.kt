package app.config

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/** Robolectric's surface holder has no frame and no surface; a device's has the view's size and a surface. */
@Implements(SurfaceView::class)
class SurfaceWithFrame : ShadowSurfaceView() {
    private val framed = object : FakeSurfaceHolder() {
        private val surface = Surface(SurfaceTexture(0))
        override fun getSurfaceFrame() = Rect(0, 0, 320, 240)
        override fun getSurface() = surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = framed
}
