/*
 * Typed lookups by id of the blur effect editor's views on a fragment; each read calls requireView
 * and findViewById afresh. They work only while the fragment has a view, and a missing id fails
 * the non-null assertion.
 */
package kotlinx.android.synthetic.main.fragment_blur_effect_editor

import com.fenriro.sdk.veui.ui.PlaybackControllerView
import com.fenriro.sdk.veui.ui.widget.BoardView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.ve.R

/**
 * Typed as plain View, so callers needing a layout subtype cast the result themselves.
 */
val Fragment.effectEditorParentView: View get() = requireView().findViewById<View>(R.id.effectEditorParentView)!!
val Fragment.effectEditorPlaybackControllerView: PlaybackControllerView get() = requireView().findViewById<PlaybackControllerView>(R.id.effectEditorPlaybackControllerView)!!
val Fragment.timelineEffectEditorActionsRecyclerView: RecyclerView get() = requireView().findViewById<RecyclerView>(R.id.timelineEffectEditorActionsRecyclerView)!!
val Fragment.timelineEffectEditorBoardView: BoardView get() = requireView().findViewById<BoardView>(R.id.timelineEffectEditorBoardView)!!
val Fragment.timelineEffectEditorContainer: View get() = requireView().findViewById<View>(R.id.timelineEffectEditorContainer)!!
/**
 * The type argument is checked where the result is read, so a view of another class under this id
 * throws ClassCastException.
 */
val Fragment.timelineEffectEditorSurfaceView: SurfaceView get() = requireView().findViewById<SurfaceView>(R.id.timelineEffectEditorSurfaceView)!!
val Fragment.timelineEffectEditorTimelineView: TimelineContainerView get() = requireView().findViewById<TimelineContainerView>(R.id.timelineEffectEditorTimelineView)!!
