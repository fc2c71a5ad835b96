/*
 * View extensions for the camera overlay: a set of TitledImageView buttons, a time interval label
 * and the recording timeline. Each read searches the receiver and its descendants by id and
 * asserts a non-null result, so a missing id throws a NullPointerException; where ids repeat, the
 * first match in the search wins.
 */
package kotlinx.android.synthetic.main.view_camera_overlay.view

import com.fenriro.sdk.core.ui.widget.TitledImageView
import android.view.View
import com.fenriro.sdk.cameraui.ui.widget.TimeLineRecorderView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenriro.sdk.ve.R

/**
 * Every button here is typed as TitledImageView, so the layout must use that class for each of
 * these ids or the read throws.
 */
val View.cameraOverlayBeautyBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlayBeautyBtn)!!
val View.cameraOverlayColorEffectsBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlayColorEffectsBtn)!!
val View.cameraOverlayDebugBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlayDebugBtn)!!
val View.cameraOverlayDeleteLastBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlayDeleteLastBtn)!!
val View.cameraOverlayFlashlightBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlayFlashlightBtn)!!
val View.cameraOverlayGalleryBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlayGalleryBtn)!!
val View.cameraOverlayMasksBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlayMasksBtn)!!
val View.cameraOverlayMusicDeleteBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlayMusicDeleteBtn)!!
val View.cameraOverlayMuteMicBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlayMuteMicBtn)!!
val View.cameraOverlayNextBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlayNextBtn)!!
val View.cameraOverlayPipBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlayPipBtn)!!
val View.cameraOverlaySpeedBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlaySpeedBtn)!!
val View.cameraOverlaySwitchBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlaySwitchBtn)!!
val View.cameraOverlayTimerBtn: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlayTimerBtn)!!
val View.cameraOverlayCloseView: TitledImageView get() = findViewById<TitledImageView>(R.id.cameraOverlayCloseView)!!
/**
 * The interval label alone is a plain TextView.
 */
val View.cameraOverlayTimeIntervalView: TextView get() = findViewById<TextView>(R.id.cameraOverlayTimeIntervalView)!!
/**
 * The recorder is typed with its camera widget class, so callers need no cast.
 */
val View.cameraOverlayTimeLineRecorderView: TimeLineRecorderView get() = findViewById<TimeLineRecorderView>(R.id.cameraOverlayTimeLineRecorderView)!!
