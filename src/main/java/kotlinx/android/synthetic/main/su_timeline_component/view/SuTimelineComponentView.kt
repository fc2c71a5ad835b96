package kotlinx.android.synthetic.main.su_timeline_component.view

import android.view.View
import com.fenriro.sdk.ve.R
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineSingleView

val View.timelineAddVideo: View get() = findViewById<View>(R.id.timelineAddVideo)!!
val View.timelineContainerBottomTouchLine: View get() = findViewById<View>(R.id.timelineContainerBottomTouchLine)!!
val View.timelineCurrentPos: View get() = findViewById<View>(R.id.timelineCurrentPos)!!
val View.timelineEffectContainerBottomIncrementIndicatorView: View get() = findViewById<View>(R.id.timelineEffectContainerBottomIncrementIndicatorView)!!
val View.timelineEffectContainerBottomShadowView: View get() = findViewById<View>(R.id.timelineEffectContainerBottomShadowView)!!
val View.timelineEffectContainerTopIncrementIndicatorView: View get() = findViewById<View>(R.id.timelineEffectContainerTopIncrementIndicatorView)!!
val View.timelineEffectContainerTopShadowView: View get() = findViewById<View>(R.id.timelineEffectContainerTopShadowView)!!
val View.videoVolumeView: View get() = findViewById<View>(R.id.videoVolumeView)!!
val View.timelineEffectContainerView: View get() = findViewById<View>(R.id.timelineEffectContainerView)!!
val View.timelineSingleTimelineView: TimelineSingleView get() = findViewById<TimelineSingleView>(R.id.timelineSingleTimelineView)!!
val View.timelineVideoContainerView: View get() = findViewById<View>(R.id.timelineVideoContainerView)!!
