/*
 * Holds the cancel button, progress text and progress bar of the auto_cut_progress layout, whose
 * root must be a FrameLayout. inflate builds the layout and passes its root to bind, which finds
 * each view by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.fenriro.sdk.ve.R;

public final class AutoCutProgressBinding {
    private final FrameLayout rootView;
    public final View cancelButton;
    public final TextView progressText;
    public final ProgressBar progressBar;

    private AutoCutProgressBinding(FrameLayout rootView, View cancelButton, TextView progressText, ProgressBar progressBar) {
        this.rootView = rootView;
        this.cancelButton = cancelButton;
        this.progressText = progressText;
        this.progressBar = progressBar;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static AutoCutProgressBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent only decides whether the root is added to parent afterwards. If it is true
     * and parent is null, the call throws.
     */
    public static AutoCutProgressBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.auto_cut_progress, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups happen once, and a missing id leaves its field null.
     */
    public static AutoCutProgressBinding bind(View rootView) {
        return new AutoCutProgressBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.cancelButton),
                rootView.findViewById(R.id.progressText),
                rootView.findViewById(R.id.progressBar));
    }
}
