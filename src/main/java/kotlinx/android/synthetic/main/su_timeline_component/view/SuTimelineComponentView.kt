/*
 * View extensions giving typed access to the timeline component's add button, touch line, position
 * labels, shadow and increment indicators, volume view and timeline views. Each read searches the
 * receiver and its descendants by id, so it works on the component's root or any ancestor, and
 * throws rather than return null when no view has the id.
 */
package kotlinx.android.synthetic.main.su_timeline_component.view

import android.view.View
import android.widget.TextView
import com.fenriro.sdk.ve.R
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineEffectsContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineSingleView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineVideoContainerView
import com.fenriro.sdk.veui.ui.widget.timeline.VideoVolumeView

val View.timelineAddVideo: View get() = findViewById<View>(R.id.timelineAddVideo)!!
val View.timelineContainerBottomTouchLine: View get() = findViewById<View>(R.id.timelineContainerBottomTouchLine)!!
val View.timelineCurrentPos: TextView get() = findViewById<TextView>(R.id.timelineCurrentPos)!!
/**
 * The indicator and shadow views are typed as plain View; callers cast for anything more specific.
 */
val View.timelineEffectContainerBottomIncrementIndicatorView: View get() = findViewById<View>(R.id.timelineEffectContainerBottomIncrementIndicatorView)!!
val View.timelineEffectContainerBottomShadowView: View get() = findViewById<View>(R.id.timelineEffectContainerBottomShadowView)!!
val View.timelineEffectContainerTopIncrementIndicatorView: View get() = findViewById<View>(R.id.timelineEffectContainerTopIncrementIndicatorView)!!
val View.timelineEffectContainerTopShadowView: View get() = findViewById<View>(R.id.timelineEffectContainerTopShadowView)!!
/**
 * Custom timeline widgets are typed by their own classes, so a view of another class under the id
 * throws ClassCastException on read.
 */
val View.videoVolumeView: VideoVolumeView get() = findViewById<VideoVolumeView>(R.id.videoVolumeView)!!
val View.timelineEffectContainerView: TimelineEffectsContainerView get() = findViewById<TimelineEffectsContainerView>(R.id.timelineEffectContainerView)!!
val View.timelineSingleTimelineView: TimelineSingleView get() = findViewById<TimelineSingleView>(R.id.timelineSingleTimelineView)!!
val View.timelineVideoContainerView: TimelineVideoContainerView get() = findViewById<TimelineVideoContainerView>(R.id.timelineVideoContainerView)!!
val View.time: TextView get() = findViewById<TextView>(R.id.time)!!
