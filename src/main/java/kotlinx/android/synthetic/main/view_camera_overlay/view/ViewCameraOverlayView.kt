package kotlinx.android.synthetic.main.view_camera_overlay.view

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fenriro.sdk.ve.R

val View.cameraOverlayBeautyBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlayBeautyBtn)!!
val View.cameraOverlayColorEffectsBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlayColorEffectsBtn)!!
val View.cameraOverlayDebugBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlayDebugBtn)!!
val View.cameraOverlayDeleteLastBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlayDeleteLastBtn)!!
val View.cameraOverlayFlashlightBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlayFlashlightBtn)!!
val View.cameraOverlayGalleryBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlayGalleryBtn)!!
val View.cameraOverlayMasksBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlayMasksBtn)!!
val View.cameraOverlayMusicDeleteBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlayMusicDeleteBtn)!!
val View.cameraOverlayMuteMicBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlayMuteMicBtn)!!
val View.cameraOverlayNextBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlayNextBtn)!!
val View.cameraOverlayPipBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlayPipBtn)!!
val View.cameraOverlaySpeedBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlaySpeedBtn)!!
val View.cameraOverlaySwitchBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlaySwitchBtn)!!
val View.cameraOverlayTimerBtn: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlayTimerBtn)!!
val View.cameraOverlayCloseView: LinearLayout get() = findViewById<LinearLayout>(R.id.cameraOverlayCloseView)!!
val View.cameraOverlayTimeIntervalView: TextView get() = findViewById<TextView>(R.id.cameraOverlayTimeIntervalView)!!
val View.cameraOverlayTimeLineRecorderView: View get() = findViewById<View>(R.id.cameraOverlayTimeLineRecorderView)!!
