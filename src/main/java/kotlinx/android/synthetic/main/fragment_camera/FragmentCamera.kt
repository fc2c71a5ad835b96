/*
 * Fragment extensions that look up the camera screen's surface, overlay, wait dialog, gallery
 * buttons, config viewer and mode tabs by id. Every read repeats the search from requireView, so
 * it throws when the fragment has no view and when the id is missing.
 */
package kotlinx.android.synthetic.main.fragment_camera

import com.fenriro.sdk.core.ui.widget.WaitDialogView
import com.fenriro.sdk.cameraui.ui.widget.CameraOverlayView
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.fenriro.sdk.ve.R
import com.google.android.material.tabs.TabLayout

/**
 * Typed as FrameLayout, so the view under this id must be one or the read throws.
 */
val Fragment.cameraParentView: FrameLayout get() = requireView().findViewById<FrameLayout>(R.id.cameraParentView)!!
val Fragment.surfaceView: SurfaceView get() = requireView().findViewById<SurfaceView>(R.id.surfaceView)!!
val Fragment.cameraOverlayView: CameraOverlayView get() = requireView().findViewById<CameraOverlayView>(R.id.cameraOverlayView)!!
val Fragment.cameraWaitDialog: WaitDialogView get() = requireView().findViewById<WaitDialogView>(R.id.cameraWaitDialog)!!
val Fragment.bgEffectOpenGalleryBtn: View get() = requireView().findViewById<View>(R.id.bgEffectOpenGalleryBtn)!!
val Fragment.bgEffectGalleryPermissionBtn: View get() = requireView().findViewById<View>(R.id.bgEffectGalleryPermissionBtn)!!
val Fragment.cameraConfigViewerParentView: View get() = requireView().findViewById<View>(R.id.cameraConfigViewerParentView)!!
val Fragment.cameraConfigViewerCloseView: View get() = requireView().findViewById<View>(R.id.cameraConfigViewerCloseView)!!
val Fragment.recordModeTabLayout: TabLayout get() = requireView().findViewById<TabLayout>(R.id.recordModeTabLayout)!!
