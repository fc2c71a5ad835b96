/*
 * Gives typed access to the views of the fragment_video_trimmer layout: the playback surface and
 * play button, the single trimmer with its time labels, the timeline container, the recycler lists
 * for actions, aspects, transitions and thumbs, the done and cancel buttons and a wait dialog.
 * inflate builds the layout and passes the root to bind, which looks each view up by id once.
 * getRoot returns the root, which must be a ConstraintLayout.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.fenriro.sdk.ve.R;

public final class FragmentVideoTrimmerBinding {
    private final ConstraintLayout rootView;
    /**
     * Found by id under the root, separately from rootView.
     */
    public final ConstraintLayout trimmerRootLayout;
    public final FrameLayout playerFrame;
    public final View trimmerParentView;
    public final View trimmerContainer;
    public final SurfaceView trimSurfaceView;
    public final ImageView trimPlayButton;
    public final View trimAspectBtn;
    /**
     * Fields of the SDK's own widget types are checked by the cast in bind, so a view of another
     * class under that id throws there.
     */
    public final com.fenriro.sdk.veui.ui.widget.TrimmerView singleTrimmerView;
    public final TextView singleTrimmerCurrentTimeView;
    public final TextView singleTrimmerTotalTimeView;
    public final com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView trimmerTimelineView;
    public final RecyclerView trimmerTimelineActionButtonsRecyclerView;
    public final RecyclerView trimmerAspectsRecyclerView;
    public final RecyclerView trimmerTransitionsRecyclerView;
    public final RecyclerView trimmerThumbsRecyclerView;
    public final TextView trimmerThumbsHintText;
    public final View trimmerActionCancelButton;
    public final View trimmerActionDoneButton;
    public final com.fenriro.sdk.core.ui.widget.WaitDialogView trimmerWaitDialog;

    /**
     * Private, so instances come only from bind.
     */
    private FragmentVideoTrimmerBinding(ConstraintLayout rootView, ConstraintLayout trimmerRootLayout, FrameLayout playerFrame, View trimmerParentView, View trimmerContainer, SurfaceView trimSurfaceView, ImageView trimPlayButton, View trimAspectBtn, com.fenriro.sdk.veui.ui.widget.TrimmerView singleTrimmerView, TextView singleTrimmerCurrentTimeView, TextView singleTrimmerTotalTimeView, com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView trimmerTimelineView, RecyclerView trimmerTimelineActionButtonsRecyclerView, RecyclerView trimmerAspectsRecyclerView, RecyclerView trimmerTransitionsRecyclerView, RecyclerView trimmerThumbsRecyclerView, TextView trimmerThumbsHintText, View trimmerActionCancelButton, View trimmerActionDoneButton, com.fenriro.sdk.core.ui.widget.WaitDialogView trimmerWaitDialog) {
        this.rootView = rootView;
        this.trimmerRootLayout = trimmerRootLayout;
        this.playerFrame = playerFrame;
        this.trimmerParentView = trimmerParentView;
        this.trimmerContainer = trimmerContainer;
        this.trimSurfaceView = trimSurfaceView;
        this.trimPlayButton = trimPlayButton;
        this.trimAspectBtn = trimAspectBtn;
        this.singleTrimmerView = singleTrimmerView;
        this.singleTrimmerCurrentTimeView = singleTrimmerCurrentTimeView;
        this.singleTrimmerTotalTimeView = singleTrimmerTotalTimeView;
        this.trimmerTimelineView = trimmerTimelineView;
        this.trimmerTimelineActionButtonsRecyclerView = trimmerTimelineActionButtonsRecyclerView;
        this.trimmerAspectsRecyclerView = trimmerAspectsRecyclerView;
        this.trimmerTransitionsRecyclerView = trimmerTransitionsRecyclerView;
        this.trimmerThumbsRecyclerView = trimmerThumbsRecyclerView;
        this.trimmerThumbsHintText = trimmerThumbsHintText;
        this.trimmerActionCancelButton = trimmerActionCancelButton;
        this.trimmerActionDoneButton = trimmerActionDoneButton;
        this.trimmerWaitDialog = trimmerWaitDialog;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root comes back detached.
     */
    public static FragmentVideoTrimmerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent only supplies layout params to the inflater. The root is added to it by addView
     * when attachToParent is true, which needs a non-null parent.
     */
    public static FragmentVideoTrimmerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_video_trimmer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Every lookup is made once and stored unchecked, so an id missing from the layout leaves its
     * field null.
     */
    public static FragmentVideoTrimmerBinding bind(View rootView) {
        return new FragmentVideoTrimmerBinding((ConstraintLayout) rootView,
                rootView.findViewById(R.id.trimmerRootLayout),
                rootView.findViewById(R.id.playerFrame),
                rootView.findViewById(R.id.trimmerParentView),
                rootView.findViewById(R.id.trimmerContainer),
                rootView.findViewById(R.id.trimSurfaceView),
                rootView.findViewById(R.id.trimPlayButton),
                rootView.findViewById(R.id.trimAspectBtn),
                rootView.findViewById(R.id.singleTrimmerView),
                rootView.findViewById(R.id.singleTrimmerCurrentTimeView),
                rootView.findViewById(R.id.singleTrimmerTotalTimeView),
                rootView.findViewById(R.id.trimmerTimelineView),
                rootView.findViewById(R.id.trimmerTimelineActionButtonsRecyclerView),
                rootView.findViewById(R.id.trimmerAspectsRecyclerView),
                rootView.findViewById(R.id.trimmerTransitionsRecyclerView),
                rootView.findViewById(R.id.trimmerThumbsRecyclerView),
                rootView.findViewById(R.id.trimmerThumbsHintText),
                rootView.findViewById(R.id.trimmerActionCancelButton),
                rootView.findViewById(R.id.trimmerActionDoneButton),
                rootView.findViewById(R.id.trimmerWaitDialog));
    }
}
